/*
 * Builds the page that shows a user the address of a WebDAV web folder along with their login
 * name. The nested factory runs once per new client. It reads the content server address from
 * configuration and appends /WebDAV or /WebDAVNG. When gatewayed access is on, it passes that
 * address through the portal gateway for the current portlet user. The client holds the resulting
 * location and login name, and updatePage copies them onto a WebFolderPage. A close action sets
 * closeNow so that the page built afterwards carries that flag.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.mbeans.portal.PortalConnectorImplMBean;
import com.lansadex.content.service.webdav.WebDavServerObjectVendor;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.PortletContextFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client for displaying the Web Folder page.
 *
 */
public class WebFolderClient extends PortalClient {
    //--------------------------------------------------------
    // Static members
    //--------------------------------------------------------
    private final static Log LOG = LogFactory.getLog(WebFolderClient.class);
    // Actions
    public static final int ACTION_CLOSE = 100;

    //--------------------------------------------------------
    // Private data members
    //--------------------------------------------------------
    private String webFolderLocation = "";
    private String loginUserName = "";

    //--------------------------------------------------------
    // Constructor
    //--------------------------------------------------------

    private boolean closeNow = false;

    private WebFolderClient(Application app) {
        super(app);
    }

    /**
     * One factory instance is shared by every request, so it holds no per-request state;
     * everything request-specific ends up on the client it creates.
     */
    private static final WebFolderClientFactory factory = new WebFolderClientFactory();

    public static WebFolderPage getWebFolderPage(HttpServletRequest request,
                                              HttpServletResponse response) {

        // Delegates to PortalClient with this factory; the cast relies on this factory and
        // updatePage both producing a WebFolderPage.
        return (WebFolderPage) PortalClient.getHttpPage(factory, request, response);

    }

    //--------------------------------------------------------
    // HttpClient overrides
    //--------------------------------------------------------

    protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
        if (!super.updateState(request, response)) {
            return false;
        }
        return true;
    }

    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
        try {
            switch (HttpClient.getActionId(request)) {
                case ACTION_CLOSE:
                    // closeNow is set before close() so that the page built by updatePage carries
                    // the closing state with it.
                    this.closeNow = true;
                    close();
                    break;
                default:
                    return super.executeActions(request, response);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by close(), is replaced by a generic localized
            // message, and the details go only to the log; the method still returns true.
            message = StringResource.get("WebFolderGeneralFailure");
            LOG.error(e.getMessage(),e);
        }
        return true;
    }

    protected boolean updatePage() {

        WebFolderPage page = new WebFolderPage(this.message);

        // If the base page setup fails, the method returns false before this.page is replaced, so
        // the previous page stays in place.
        if (!super.updatePage(page)) {
            return false;
        }

        page.webFolderLocation = this.webFolderLocation;
        page.loginUserName = this.loginUserName;
        page.closeNow = this.closeNow;
        this.page = page;

        return true;

    }

    //--------------------------------------------------------
    // Factory class
    //--------------------------------------------------------


    protected static class WebFolderClientFactory extends PortalClientFactory {

        public HttpPage createHttpPage(String message) {
            return new WebFolderPage(message);
        }

        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
                throws ContentException {

            Session session = getSession(request, response);
            // The client is created first and its two fields are filled in below, once the WebDAV
            // address is known.
            WebFolderClient client = new WebFolderClient(new Application(session));

            // Gateway the URL for WebDAV
            WebDavServerObjectVendor vendor = WebDavServerObjectVendor.getInstance();
            IPortletContext context = PortletContextFactory.createPortletContext(request, response);
            // The gateway authentication URL is captured from this request's portlet context
            // before the base URI is read on the next line.
            vendor.captureGatewayAuthURL(context.getRequest());
            String uri = vendor.getPortalAuthBaseURI();

            String handler;
            // The property defaults to true when it is not set; only an explicit false selects the
            // /WebDAVNG handler, which is then used without any gateway rewriting.
            if (ContentSystem.getBoolProperty("WebDavClientAccessIsGatewayed", true)) {
                handler = ContentSystem.getProperty("ContentServerUrl") + "/WebDAV";
            } else {
                handler = ContentSystem.getProperty("ContentServerUrl") + "/WebDAVNG";
            }

            if(ContentSystem.getBoolProperty("WebDavClientAccessIsGatewayed", true)) {
                PortalConnectorImplMBean conn = MBeanServerStartup.getPortalConnector();
                PortalGateway gateway = conn.getContentServerGateway(uri);
                // Gateway flags and community id are both set to 0, and the user id comes from the
                // portlet context's user; gateway() then returns the rewritten form of the handler
                // address.
                gateway.setGatewayFlags(0);
                gateway.setCommunityId(0);
                gateway.setUserId(context.getUser().getUserID());
                handler = gateway.gateway(handler);
            }

            client.webFolderLocation = handler;
            // The login name comes from the session's account, which is separate from the portlet
            // user id given to the gateway above.
            client.loginUserName = session.getUser().getAccount().getLoginName();

            return client;
        }

        public boolean forceRefresh() {
            return true;
        }


    }


}
