/*
 * Base client for gadget preference screens. Subclasses implement savePreferences. Saving or
 * cancelling redirects back to the portal, while a failed save reloads the preferences so the form
 * is shown again. Any error message held by the client is copied onto the page.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.app.Application;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class GadgetPrefsClient extends PortalClient {
    protected GadgetPrefsClient( Application application ) {
        super( application );
    }

    protected abstract boolean savePreferences( HttpServletRequest request, HttpServletResponse response );

    /**
     * Returns true for the two actions handled here; every other action ID is passed on to
     * PortalClient.
     */
    protected boolean executeActions( HttpServletRequest request, HttpServletResponse response ) {

        switch ( HttpClient.getActionId( request ) ) {
            case ACTION_SAVE_PREFERENCES:
                if ( savePreferences( request, response ) ) {
                    sendRedirectToPortal( request, response );
                } else {
                    // A failed save stays on this screen instead of redirecting.
                    loadPreferences( request, response );
                }
                break;
            case ACTION_CANCEL:
                sendRedirectToPortal( request, response );
                break;
            default:
                return super.executeActions( request, response );
        }

        return true;
    }

    protected boolean updatePage( HttpPage page ) {
        if ( !super.updatePage( page ) ) {
            return false;
        }

        // Passes errorMsg to the page only when it is set; a null message leaves the page's
        // message unchanged.
        if ( errorMsg != null ) {
            page.setMessage( errorMsg, 1 );
        }

        return true;
    }

    /**
     * Null means there is nothing to report; the code here only reads it.
     */
    String errorMsg = null;

    public static final int ACTION_SAVE_PREFERENCES = 102;
    public static final int ACTION_CANCEL = 103;

    public static abstract class GadgetPrefsClientFactory extends PortalClientFactory {
        protected GadgetPrefsClientFactory() {
        }
    }
}
