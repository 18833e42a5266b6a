/*
 * Carries the preview redirect URL, which PreviewContentItemClient.updatePage sets directly; pages
 * built from an error message keep it empty.
 */
package com.lansadex.content.client.http;

public class PreviewContentItemPage extends PortalPage 
{
                                                                                             
    PreviewContentItemPage(String errorMessage) { super(errorMessage); }
       
    PreviewContentItemPage(PreviewContentItemClient client) 
    {
        super(client);           
    }
    
    public String getRedirectURL() { return redirectURL; }
        
    java.lang.String redirectURL = "";
        
}
