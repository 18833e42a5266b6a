/*
 * The page model for a file upload, which exposes whether the upload finished and the file name
 * taken from the request.
 */
package com.lansadex.content.client.http;

/**
 * I represent the UI for file upload.
 */
public class UploadPage extends PortalPage{

    UploadPage(String action){
        super(action);
    }

    UploadPage(UploadClient client){
        super(client);
    }

    public boolean wasUploaded(){return uploaded;}
    public String getFileName(){return fileName;}
    /**
     * Both fields keep these defaults until UploadClient.updatePage copies the client's values in.
     */
    String fileName = "";
    boolean uploaded = false;
}
