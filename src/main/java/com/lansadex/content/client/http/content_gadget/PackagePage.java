/*
 * Carries the package editor's view data from PackageClient.updatePage to whatever renders the
 * page, through the getters here. PackageClient writes the package-private fields directly, and
 * any field it does not set keeps the default declared below.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.HttpClient;

import java.util.List;

public class PackagePage extends PortletEditorConfigurationPage {
  
  public PackagePage(String message){
    super(message);
  }
  
  public PackagePage(HttpClient client){
    super(client);
  }

  //Getters
  public String getPortletParentFolderName() {
    return this.portletParentFolderName;
  }

  public String getPortletParentFolderPath() {
    return this.portletParentFolderPath;
  }

  public String getPortletParentFolderId() {
    return this.portletParentFolderId;
  }

  public boolean isTemplateInFolderACL() {
    return this.isTemplateInFolderACL;
  }

  public boolean canEditFolderSecurity() {
    return this.canEditFolderSecurity;
  }

  public List getPackageFolders() {
    return this.packageFolders;
  }

  public List getRoles() {
    return this.roles;
  }

  //members
  String portletParentFolderName = "";
  String portletParentFolderPath = "";
  String portletParentFolderId = "";
  /**
   * Defaults to true and stays true when the edits have no folder, because updatePage sets it only
   * inside that check.
   */
  boolean isTemplateInFolderACL = true;
  boolean canEditFolderSecurity = false;
  /**
   * Null until updatePage runs; it then holds FolderUiItem objects, while roles holds the client's
   * shared role list.
   */
  List packageFolders;
  List roles;
  

}
