/*
 * Client for portal gadgets. It layers pop-up handling and redirects back to the portal on top of
 * PortalClient. Its factory creates the client and builds pages, and it tracks the client ID in
 * the HTTP session under a key that is specific to the factory class. A request that names a
 * stored ID reuses that client, while a pop-up request always gets a new one. Any action ID other
 * than ACTION_UPDATE_NO_REDIRECT sends the browser back to the portal.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.client.Client;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GadgetClient extends PortalClient {
    protected GadgetClient( Application application, HttpServletRequest request, HttpServletResponse response ) {
        super( application );

        // Any newPopUp parameter, whatever its value, marks this client as a pop-up.
        popUp = (request.getParameter( "newPopUp" ) != null);
    }

    public static GadgetPage getGadgetPage( HttpServletRequest request, HttpServletResponse response ) {
        return (GadgetPage) getHttpPage( factory, request, response );
    }
    
    
    protected boolean updateState(HttpServletRequest request, HttpServletResponse response){
        return super.updateState(request, response);
    }

  /**
   * The page is built, and any action runs, before the redirect check. A redirect therefore still
   * processes the request but returns null instead of the page.
   */
  public static HttpPage getHttpPage( GadgetClientFactory factory, HttpServletRequest request,
      HttpServletResponse response )
  {
    HttpPage page = PortalClient.getHttpPage( factory, request, response );

    if( factory.redirectGadgetToPortal( request ) )
    {
      sendRedirectToPortal( request, response );
      return null;
    }

    return page;
  }

    protected boolean updatePage( GadgetPage page ) {
        if ( !super.updatePage( page ) ) {
            return false;
        }

        // Copies this client's pop-up flag onto the page.
        page.popUp = popUp;

        return true;
    }

    protected boolean updatePage() {
        GadgetPage page = new GadgetPage( this );
        if ( !updatePage( page ) ) {
            return false;
        }

        this.page = page;

        return true;
    }

    protected boolean
            popUp = false;

    /**
     * Action ID that updates the gadget without sending the browser back to the portal.
     */
    public static final int ACTION_UPDATE_NO_REDIRECT = 101;

    private static final GadgetClientFactory factory = new GadgetClientFactory();

    protected static class GadgetClientFactory extends PortalClientFactory {
        public HttpClient createHttpClient( HttpServletRequest request, HttpServletResponse response )
                throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
            // The client ID is recorded right after creation so that later requests can find this
            // client again.
            GadgetClient client = createGadgetClient( request, response );
            setClientId( request, client.getId() );
            return client;
        }

        public GadgetClient createGadgetClient( HttpServletRequest request, HttpServletResponse response )
                throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
            return new GadgetClient( new Application( getSession( request, response ) ), request, response );
        }

        public HttpPage createHttpPage( String handle ) {
            return new GadgetPage( handle );
        }

        /**
         * Only a missing or empty aid, or "101", avoids the redirect. For example, aid=102 returns
         * true.
         */
        public boolean redirectGadgetToPortal( HttpServletRequest request ) {
            String aid = request.getParameter("aid");
            if( aid == null || aid.equals("") || aid.equals(String.valueOf(GadgetClient.ACTION_UPDATE_NO_REDIRECT)) )
            		return false;

            return true;
        }

        /**
         * Reads the value from the HTTP session attributes, not from the request parameters.
         */
        public String getRequestParameter( HttpServletRequest request, String param ) {
            return (String) request.getSession().getAttribute( param );
        }

        /**
         * The key uses the runtime factory class, so each gadget type keeps its own ID. Pop-ups
         * store nothing, so they never replace the main gadget's client.
         */
        public void setClientId( HttpServletRequest request, String cId ) {
            if ( !HttpClient.getBooleanParameter( request, "newPopUp" ) ) {
                request.getSession().setAttribute( getClass().getName() + ".cid", cId );
            }
        }

        /**
         * A pop-up always gets null, which leads to a new client. Otherwise the cid parameter
         * takes precedence over the stored session value.
         */
        public String getClientId( HttpServletRequest request ) {
            if ( HttpClient.getBooleanParameter( request, "newPopUp" ) ) {
                return null;
            }

            String clientId = request.getParameter( "cid" );
            if ( clientId == null ) {
                clientId = (String) request.getSession().getAttribute( getClass().getName() + ".cid" );
            }

            if ( clientId != null ) {
                Client client;
                try {
                    client = Client.get( clientId );
                    // A client whose session has expired is closed and treated as absent, so a new
                    // one is created.
                    if ( !client.getSession().isLoggedIn() ) {
                        ContentSystem.debug.println( "Closing client do to session timeout. " + getClass().getName() );
                        client.close();
                        client = null;
                        clientId = null;
                    }
                } catch ( DoesNotExistException e ) {
                    clientId = null;
                }
            }

            return clientId;
        }
    }
}
