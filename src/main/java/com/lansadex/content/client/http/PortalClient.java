/*
 * Serves as the abstract base for portal-hosted HTTP clients and gathers the static helpers they
 * and their pages use. getHttpPage turns away requests that did not come through the gateway or
 * that arrive while the system is deactivated. Otherwise it delegates to HttpClient.getHttpPage
 * and fills the resulting PortalPage with URLs, locale and the user's activity rights. Most URL
 * helpers append a folder path, read once from configuration at class load, to the portal's image
 * server URL. The nested factory maps each request to a content Session, reusing the sid kept in
 * the HttpSession while it still belongs to the same portal user and logging in anew otherwise.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.Processor;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.mbeans.portal.PortalConnectorImplMBean;
import com.lansadex.openfoundation.internationalization.XPLocale;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletUser;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.xpshared.jsutil.JSComponent;
import com.lansadex.xpshared.jsutil.JSRegistry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PortalClient extends HttpClient
{

	private static final Log log = LogFactory.getLog(PortalClient.class);
	
	/** Portal supplied portletContext that is a per-request object */
	protected IPortletContext portletContext = null;

	/** Cache these, so they don't need to be looked up each time */
	private static final String contentImageServerFolder = ContentSystem.getProperty("com.lansadex.content.imageserverfolder");
	/**
	 * Each folder path is its configured root plus a fixed subfolder ending in a slash, and it is
	 * appended to the image server URL with no separator added. With a root of cs, imagesFolder is
	 * cs/img/, so a base b yields bcs/img/.
	 */
	private static final String imagesFolder = contentImageServerFolder + "/img/";
	private static final String jsFolder = contentImageServerFolder + "/js/";
	private static final String helpFolder = contentImageServerFolder + "/help/";
	/**
	 * Shared portal images use the portal's own configured root rather than the content root, so
	 * getPortalImagesUri and getContentImagesUri can point into different trees.
	 */
	private static final String portalImageServerFolder = ContentSystem.getProperty("com.lansadex.portal.imageserverfolder");
	private static final String sharedImagesFolder = portalImageServerFolder + "/img/";
    private static final String workflowImageServerFolder = ContentSystem.getProperty("com.lansadex.workflow.imageserverfolder");
    private static final String workflowImagesFolder = workflowImageServerFolder + "/img/";
	
	/**
	 * Returns the accounts the toolbox links to the folder named by uniqueId, or null when no
	 * object has that id. Every exception, including a failed cast when the object is not a
	 * Folder, is caught and also yields null, so the declared DataException does not leave this
	 * body.
	 */
	static public Collection getSectionSecurity( String uniqueId ) throws DataException {
        try{
            Site site = DataAccess.getSite();
            AccountToolbox toolbox = site.getAccountToolbox();
            Folder section = (Folder) site.getUniqueObject(site.makeUniqueId(uniqueId));
            if( null == section){
                return null;
            }else{
                return toolbox.getAllAccountsBySection(section);
            }
        }catch(Exception e){
            return null;
        }
	}
	
	protected PortalClient(Application app)
	{
		super(app);
		com.lansadex.content.Processor.serverLicOkay();
	}

	protected PortalClient(Application app, long timeout)
	{
		super(app, timeout);
		com.lansadex.content.Processor.serverLicOkay();
	}

	/**
	 * Both rejections return an error page from the factory after initializePage has prepared the
	 * response, so they never reach HttpClient.getHttpPage. On the normal path the factory must
	 * create PortalPage instances, because the result is cast to that type.
	 */
	public static HttpPage getHttpPage(HttpClientFactory factory,
		HttpServletRequest request, HttpServletResponse response)
	{
	  // get access to the portal libraries
    IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
    IPortletRequest pr = pc.getRequest();
    IPortletUser pu = pc.getUser();


		// check to ensure that the servlet is actually
		// being accessed through the GatewayServlet
  	if (!pr.isGatewayed())
  	{
  		initializePage(request, response);
  		return factory.createHttpPage(StringResource.get("PortalNotGatewayedError"));
  	}

	// check to see if this is a zombie mode
 	if (ContentSystem.isZombie())  // check if Content has been deactivated
 	{
 		initializePage(request, response);
 		return factory.createHttpPage(StringResource.get("PortletDeactivated"));
 	}

 	// create a page as normal
 	PortalPage page = (PortalPage)HttpClient.getHttpPage(factory, request, response);
 	if (page == null)
 	{ return null; }

    String imageServerURI = pr.getImageServerURI().toExternalForm();
    // The page's imageServerUri receives the content images folder rather than the raw portal URL,
    // because getImageServerUri(String) forwards to getContentImagesUri.
    String imageServerUri = getImageServerUri(imageServerURI);
    String stylesheetUrl = pr.getStylesheetURI().toExternalForm();

    // alternate image server URL for the JS components, from configuration
    String sLangConfig = ContentSystem.getProperty("JSComponents.AlternateImageServerUrl");

	  // create a JSComponentRegistry for our 'jsutil' components
	  JSRegistry registry = JSRegistry.GetRegistry(imageServerURI, sLangConfig);
	  JSComponent component = registry.GetJSComponent("jsutil");
	  
	  // get an equivalent XPLocale
	  XPLocale xpl = new com.lansadex.openfoundation.internationalization.XPLocale(request.getLocale());

	  page.jsUtilIncludes = component.GenIncludes("js", xpl);
	  page.helpUrl = getHelpUrl(request, response);
	  page.stylesheetUri = stylesheetUrl;
	  page.imageServerUri = imageServerUri;
      page.portalImageServerUri = getPortalImagesUri(imageServerURI);
      page.workflowImageServerUri = getWorkflowImagesUri(imageServerURI);
      page.workflowPortletUri = getWorkflowPortletUri();
      page.javascriptUri = getJavascriptUri(imageServerURI);
	  page.locale = request.getLocale();
	  
	  // Rights are copied from the portal user into a new list on each call, and
	  // PortalPage.hasActivityRight later searches that list by exact string match.
	  Enumeration itActivityRights = pu.getActivityRights();
	  page.activityRights = new ArrayList();
	  while ( itActivityRights.hasMoreElements() ) {
	  		page.activityRights.add( (String) itActivityRights.nextElement() );
	  }
	  
	  // return the page
	  return page;
	}

	/**
	 * Hook with an empty body that processRequest runs after portletContext is set; subclasses
	 * that need portal preferences override it.
	 */
	protected void loadPreferences( HttpServletRequest request,
                                  HttpServletResponse response )
	{
	}

	/** Creates the per-request portlet context and loads preferences before processing */
	protected synchronized HttpPage processRequest(
                  HttpServletRequest request,
                  HttpServletResponse response ) throws DataException
	{
                // The field is replaced on every call. Because the method is synchronized on the
                // client, only one request at a time uses it, so loadPreferences and then
                // super.processRequest see the context of the request being handled.
                portletContext = PortletContextFactory.createPortletContext(request, response);
                loadPreferences( request, response );
                return super.processRequest( request, response );
	}

	protected boolean updateState(
                  HttpServletRequest request,
                  HttpServletResponse response)
	{
                return super.updateState(request, response);
	}

	/** Must call updatePage(PortalPage) */
	protected abstract boolean updatePage();
	
	/**
	 * The response argument is ignored, and decoding defaults to UTF-8 through the two-argument
	 * overload.
	 */
	public static String getStringParameter(HttpServletRequest request, HttpServletResponse response, String pName) 
	{
        return getStringParameter(request, pName);
	}
	
	public static String getStringParameter(HttpServletRequest request, String pName) {
        return getStringParameter(request, pName, "UTF-8");
	}

	/**
	 * When the inherited isServlet22 flag is set, the value is treated as raw bytes that were read
	 * as ISO-8859-1, so those bytes are recovered and decoded again in sEnc. For example, UTF-8
	 * bytes C3 A9 read as the two chars Ã© come back as é. A missing parameter stays null, and an
	 * unknown encoding is logged while the value is returned undecoded.
	 */
	public static String getStringParameter(HttpServletRequest request, String pName, String sEnc) {
        String sReturn = request.getParameter(pName);
        if(isServlet22 && sReturn!=null){
            try{
                sReturn = new String(sReturn.getBytes("ISO-8859-1"), sEnc);
            }catch(UnsupportedEncodingException u){
                log.error("Unsupported String Encoding: " + sEnc);
            }
        }
        return sReturn;
	}

	
	/** Returns the image server URL taken from the portal request. */
	public static String getImageServerUri(
			HttpServletRequest request,
			HttpServletResponse response)
	{
		// Each helper that takes request and response builds its own portlet context from them
		// instead of reading the portletContext field, so it can be called without a client
		// instance.
		IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
		IPortletRequest pr = pc.getRequest();
		return pr.getImageServerURI().toExternalForm();
	}
	
	/**
	 * Despite its name, this returns the content images URL: the base followed by the configured
	 * content root and /img/.
	 */
	public static String getImageServerUri(String sImageServerUrl) {
	    return getContentImagesUri(sImageServerUrl);
	}


	public static String getJavascriptUri(
	    HttpServletRequest request,
	    HttpServletResponse response)
	{
	    IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
	    IPortletRequest pr = pc.getRequest();
	    return getJavascriptUri(pr.getImageServerURI().toExternalForm() );
	}
	public static String getJavascriptUri(String sImageServerUrl)
	{
	    return sImageServerUrl + jsFolder;
	}

	/** Returns the URL to the portal stylesheet. */
	public static String getPortalStylesheetUri(
			HttpServletRequest request,
			HttpServletResponse response) 
	{
		IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
		IPortletRequest pr = pc.getRequest();
        String stylesheet = pr.getStylesheetURI().toExternalForm();
		return stylesheet;
	}
	/** Returns the URL to the shared portal images. */
	public static String getPortalImagesUri(HttpServletRequest request, HttpServletResponse response)
	{	    
		IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
		IPortletRequest pr = pc.getRequest();
        String baseUrl = pr.getImageServerURI().toExternalForm();
        return getPortalImagesUri(baseUrl);
	}
	/** Returns the URL to the shared portal images. */
	public static String getPortalImagesUri(String sImageServerUrl)
	{	    
		return sImageServerUrl  + sharedImagesFolder;
	}
 	/** Returns the URL to the images used by Content */
	public static String getContentImagesUri(
			HttpServletRequest request,
			HttpServletResponse response)
	{
		IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
		IPortletRequest pr = pc.getRequest();
        String baseUrl = pr.getImageServerURI().toExternalForm();
		return getContentImagesUri(baseUrl);
	}
	public static String getContentImagesUri(String sImageServerUrl)
	{
		return sImageServerUrl + imagesFolder;
	}
 	/** Returns the URL to the images used by Workflow */
 	public static String getWorkflowImagesUri(HttpServletRequest request,
 			HttpServletResponse response)
 	{
 		IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
 		IPortletRequest pr = pc.getRequest();
        String baseUrl = pr.getImageServerURI().toExternalForm();
 		return getWorkflowImagesUri(baseUrl);
 	}
 	public static String getWorkflowImagesUri(String sImageServerUrl)
 	{
 		return sImageServerUrl + workflowImagesFolder;
 	}

	/**
	 * Read from configuration on every call, unlike the folder paths cached at class load.
	 */
	public static String getWorkflowPortletUri() {
	    return ContentSystem.getProperty("WorkflowPortletURL");
	}
	/**
	 * Performs no check.
	 * @param request
	 * @param response
	 */
 	public static void checkGatewayURL( HttpServletRequest request,HttpServletResponse response) {
 		IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
 		IPortletRequest pr = pc.getRequest();
        checkGatewayURL(pr);
 	}
   public static void checkGatewayURL( IPortletRequest pr) {
 	}
	/** Returns the portal stylesheet URL. */
	public static String getStylesheetUri(
                  HttpServletRequest request,
                  HttpServletResponse response)
	{
 		return getPortalStylesheetUri(request, response);
	}
	/** Always returns an empty string. */
	public static String getPortalObjectSelectorUrl(
                  HttpServletRequest request,
                  HttpServletResponse response,
                  List allowedTypes,
                  int client,
                  String form,
                  String field,
                  boolean allowMultiSelects,
                  String initialItem)
	{
	  return "";
	}
	/** Returns the URL of the help page */
	public static String getHelpUrl(
                  HttpServletRequest request,
                  HttpServletResponse response)
	{
		IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
		IPortletRequest pr = pc.getRequest();
        String baseUrl = pr.getImageServerURI().toExternalForm();
        return getHelpUrl(baseUrl);
	}
	
	/**
	 * The help tree is split by a portal language tag taken from the resource locale, not the
	 * request locale. With root cs and tag en, the result is the base followed by
	 * cs/help/en/contentserver.htm.
	 */
	public static String getHelpUrl(String sImageServerUrl) {
        String strLangTag = StringResource.getPortalLanguageTagFromResourceLocale();
        return sImageServerUrl + helpFolder + strLangTag + "/contentserver.htm";
	}
	
 	/** Redirects a request to the portal's return URI. */
	protected static void sendRedirectToPortal(
                  HttpServletRequest request,
                  HttpServletResponse response)
	{
		IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
		IPortletRequest pr = pc.getRequest();

		// The target is the portal's return URI. An IOException from the redirect is rethrown as
		// the unchecked ContentRuntimeException carrying its text, so callers need no throws
		// clause.
		String returnUri = pr.getReturnURI().toExternalForm();
		try
		{
			response.sendRedirect(returnUri);
		}
		catch(IOException ioe)
		{
			throw new ContentRuntimeException("PortalClient failed to send redirect due to: " + ioe);
		}
	}
	
	/** Returns the integer setting UTILITY or the error value. */
	public static int getIntSetting(Map pt, String paramName, int error) 
	{
		// A missing key or an empty string leaves the error value in place, and text that is not
		// an integer is logged at debug level and also yields it. For example, 42 gives 42, while
		// x or an empty string gives error.
		Object value = pt.get(paramName);

		int i = error;
		try 
		{
			if(value != null && !value.equals("")) i = Integer.parseInt(value.toString());
		} 
		catch(NumberFormatException e) 
		{
			log.debug("getIntPTParameter exception:", e);
		}

		return i;
	}
	
	/** Returns the string setting UTILITY or the error value. */
	public static String getStringSetting(Map pt, String paramName, String error) 
	{
		// Any non-null value other than an empty string is returned through toString, so a stored
		// number comes back as its text; a missing or empty value gives the error value.
		Object value = pt.get(paramName);

		String s = error;
		try 
		{
			if(value != null && !value.equals("")) s = value.toString();
		} 
		catch(NumberFormatException e) 
		{
			log.debug("getIntPTParameter exception:", e);
		}

		return s;
	}
	
    public static boolean getBooleanSetting(Map pt, String paramName)
    {
		Object value = pt.get(paramName);
        // True only when the stored value equals the String true exactly; a missing key, TRUE or a
        // non-String value all yield false.
        return (value == null) ? false : (value.equals("true"));
    }

	public static  String arrayToPreferenceString(String[] arSelection) {
		// A leading semicolon is followed by each element and another semicolon, so {a, b} becomes
		// ;a;b; and a null or empty array gives just ;.
		String sResult = ";";
		for(int i=0; (arSelection!=null && i < arSelection.length); i++) {
			sResult += arSelection[i] + ";";
		}
		return sResult;
	}

	/**
	 *  Our interfaces to the portal
	 */

	public abstract static class PortalClientFactory extends HttpClientFactory
	{
		protected PortalClientFactory() {}
		
		/**
		 * Get the ServletRequest's session.
		 * HttpSessions are used as containers for Sessions
		 * The sid parameter is specified and submitted with
		 * each request. If the parameter is not specified,
		 * or names no existing session started within this
		 * HttpSession, a new session will be created.
		 */
		public Session getSession (
           HttpServletRequest request,
           HttpServletResponse response)
	   		throws ContentException
	    {
			IPortletContext pc = PortletContextFactory.createPortletContext( request, response );
			IPortletRequest pr = pc.getRequest();

			// When the connector exists, every session request records the portal gateway URL in
			// it; otherwise capture is skipped for this request.
			PortalConnectorImplMBean mbConnector = null;
			
			try {
			    mbConnector = MBeanServerStartup.getPortalConnector();
			}catch(IllegalArgumentException iae) { //singleton does not exist yet
			    //intentionally empty
			}
			if(mbConnector != null) {
			    mbConnector.captureGatewayURL(pr);
			}
			
			String credential = pc.getUser().getUserName();

			Session csSession = null;

			// A sid parameter is reused only if it matches the sid stored in this browser's
			// HttpSession, so a sid taken from another HttpSession is ignored and a new login
			// follows.
			String ptSID = getRequestParameter(request, "sid");

			if(ptSID != null && isSessionOfRequest(request, ptSID)) {
			    try {
			        // A sid that has expired on the server, or that was started for another portal
			        // user, falls through to a fresh login.
			        Session bound = Session.get(ptSID);
			        if (bound.getUser().getAccount().getPortalObjectId() == pc.getUser().getUserID())
			            return bound;
			    } catch(DoesNotExistException notex) {
			        //continue, get a new sid
			    }
			}

			// Login uses the portal user ID with the portal user name as the credential. The new
			// session id is stored under sid in the HttpSession, where isSessionOfRequest finds it
			// on the next request. A ContentException is logged and rethrown, so no session is
			// returned.
			int userID = pc.getUser().getUserID();
			
		    try {
		        csSession = User.login(userID, credential);
		        request.getSession().setAttribute("sid", csSession.getId());
		    }
		    catch(ContentException e)
		    {
		        log.error("Login failed... ", e);
		        throw e;
		    }

			return csSession;
		}

		public boolean forceRefresh()
		{
			return false;
		}

		private static boolean isSessionOfRequest(HttpServletRequest request, String sid)
		{
			// getSession(false) does not create an HttpSession, so a request without one, or one
			// with no sid attribute, is never matched; the attribute is compared as text through
			// String.valueOf.
			javax.servlet.http.HttpSession httpSession = request.getSession(false);
			if (httpSession == null) {
			    return false;
			}
			Object boundSid = httpSession.getAttribute("sid");
			return boundSid != null && sid.equals(String.valueOf(boundSid));
		}

	}
}
