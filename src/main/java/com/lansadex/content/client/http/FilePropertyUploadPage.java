/*
 * Page model for a file property upload. FilePropertyUploadClient.updatePage fills in its property
 * and item names, and both default to empty strings.
 */
package com.lansadex.content.client.http;

public class FilePropertyUploadPage extends UploadPage
{
    FilePropertyUploadPage(String text)
    {
        super(text);
    }
    FilePropertyUploadPage(UploadClient client)
    {
        super(client);
    }

    public String getPropertyName()
    {
        return propertyName;
    }
    public String getItemName()
    {
        return itemName;
    }
    String itemName = "";
    String propertyName = "";
}
