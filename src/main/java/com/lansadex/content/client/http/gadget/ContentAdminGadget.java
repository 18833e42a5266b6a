/*
 * Gadget client for the content administration page. It reuses the gadget request flow and adds
 * whether the session user is an administrator to the page it builds. Its nested factory makes
 * this client and ContentAdminPage instances, so the generic page lookup yields the type this
 * class casts to.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentAdminGadget extends GadgetClient {
    protected ContentAdminGadget( Application application, HttpServletRequest request, HttpServletResponse response ) {
        super( application, request, response );
    }

    /**
     * Returns null when GadgetClient.getHttpPage redirects the request to the portal.
     */
    public static ContentAdminPage getContentAdminPage( HttpServletRequest request, HttpServletResponse response ) {
        return (ContentAdminPage) getHttpPage( factory, request, response );
    }

    /**
     * Fills a fresh page through the gadget and portal steps first. this.page is replaced only
     * when those steps succeed, so a failure leaves the previous page in place.
     */
    protected boolean updatePage() {
        ContentAdminPage page = new ContentAdminPage( this );
        if ( !updatePage( page ) ) {
            return false;
        }

        page.isUserAdmin = session.getUser().isAdministrator();

        this.page = page;
        return true;
    }

    private static final ContentAdminGadgetFactory factory = new ContentAdminGadgetFactory();

    protected static class ContentAdminGadgetFactory extends GadgetClientFactory {
        public GadgetClient createGadgetClient( HttpServletRequest request, HttpServletResponse response )
                throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
            // Each new client wraps a new Application built on the session for this request.
            return new ContentAdminGadget( new Application( getSession( request, response ) ), request, response );
        }

        public HttpPage createHttpPage( String handle ) {
            return new ContentAdminPage( handle );
        }
    }
}
