/*
 * The page model for a template upload, which adds the template name and a has-text flag to the
 * generic upload page.
 */
package com.lansadex.content.client.http;

public class TemplateUploadPage extends UploadPage{

    /**
     * The factory uses this constructor with only an action, before any client has filled in the
     * fields.
     */
    TemplateUploadPage(String action){
        super(action);
    }

    TemplateUploadPage(TemplateUploadClient client){
        super(client);
    }

    public String getTemplateName(){return templateName;}
    public boolean hasText(){return hasText;}

    /**
     * Both fields keep these defaults until TemplateUploadClient.updatePage sets them.
     */
    String templateName = "";
    boolean hasText = false;
}
