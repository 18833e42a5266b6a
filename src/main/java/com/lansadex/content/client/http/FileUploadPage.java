/*
 * Page model for a folder upload, holding the values that FileUploadClient.updatePage copies in.
 * It also turns the collected callback arguments into a JavaScript array argument.
 */
package com.lansadex.content.client.http;

import java.util.List;

public class FileUploadPage extends UploadPage
{
    FileUploadPage(String _text)
    {
        super(_text);
    }
    FileUploadPage(UploadClient client)
    {
        super(client);
    }

    public String getFolderName()
    {
        return folderName;
    }
    public String getPosition()
    {
        return this.position;
    }
    public String getCollectionClientId()
    {
        return this.collectionClientId;
    }
    public String getCallback()
    {
        return this.callback;
    }
    public boolean getDoRefresh()
    {
        return this.refresh;
    }

    /**
     * Returns "" when no arguments were set. The list ["a","b"] gives ", new Array('a', 'b')", and
     * an empty list gives ", new Array()". Each value is placed between single quotes exactly as
     * stored.
     */
    public String getCallbackArguments()
    {
        if (callbackArgs == null) {
            return "";
        }

        String argStr = ", new Array(";
        for (int i = 0; i < callbackArgs.size(); i++) {

            // each argument becomes a quoted JavaScript string
            argStr = argStr + "'" + callbackArgs.get(i) + "'";

            if (i < (callbackArgs.size() - 1)) {
                argStr = argStr + ", ";
            }
        }
        argStr = argStr + ")";

        return argStr;
    }

    public String folderName = "";
    public String position = null;
    public String collectionClientId = null;
    public String callback = null;
    public List callbackArgs = null;
    public boolean refresh = true;
}
