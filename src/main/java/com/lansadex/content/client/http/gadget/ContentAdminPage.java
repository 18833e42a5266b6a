/*
 * Page model for the content administration gadget, carrying an administrator flag that
 * ContentAdminGadget.updatePage sets.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.client.http.HttpClient;

public class ContentAdminPage extends GadgetPage {
    public ContentAdminPage( String message ) {
        super( message );
    }

    public ContentAdminPage( HttpClient client ) {
        super( client );
    }
    
    public boolean isUserAdmin(){
    	return isUserAdmin;
    }
    
    /**
     * Package-private so ContentAdminGadget can set it; stays false on pages built from a message.
     */
    boolean isUserAdmin = false;
}
