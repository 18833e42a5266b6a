package com.lansadex.content.client.http;

/**
 * This http page wraps the return value for the NewFolderClient http
 * client. Its sole function is to provide result information, that is
 * the id and name of the newly created folder.
 */
public class NewFolderPage extends PortalPage
{
  String folderName = "";
  public String getFolderName() { return folderName; }

  String folderId = "";
  public String getFolderId() { return folderId; }
  
  boolean isSection = false;
  public boolean isSection() { return isSection; }
  
  // application output
  boolean permitHidden = false;
  public boolean permitHidden() { return permitHidden; }
  
  /**
   * A page built only from a message keeps isSection false.
   */
  NewFolderPage(String message)
  {
    super(message);
  }
  
  NewFolderPage(NewFolderClient client)
  {
    super(client);
    this.isSection = client.isNewSection;
  }
}
