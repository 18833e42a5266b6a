package com.lansadex.content.service.webdav;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.UserContext;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.IUserManager;
import com.lansadex.remote.prc.PortalException;
import com.lansadex.remote.prc.RemoteSessionFactory;
import com.lansadex.webdav.error.WebDavAuthenticationFailedException;
import com.lansadex.webdav.error.WebDavIllegalValueException;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavInternalException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceNotFoundException;
import com.lansadex.webdav.server.IServerObjectVendor;
import com.lansadex.webdav.server.IWebDavPassport;
import com.lansadex.webdav.server.IWebDavResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Hands out WebDAV passports and resources for two entry points: the plain WebDAV client servlet
 * and the web edit servlets (/WebDavPropertyEdit and /WebDavPropertyEditNG). One shared instance
 * is obtained through getInstance.
 */
public class WebDavServerObjectVendor implements IServerObjectVendor {

	// Constants used
	private static final String SID = "sid";
	private static final String WEBDAV_CID = "webdav_cid";
	private static final String PORTAL_ARGUMENTS = "PTARGS";
	private static final String GATEWAY = "gateway";
	private static final String AUTH = "auth";
	private static final String SERVER_PT = "server.pt?";
	private static final String SLASH = "/";
	private static final String SERVLET_PATH_FILE_PROPERTY = "/WebDavPropertyEdit";
	private static final String SERVLET_PATH_FILE_PROPERTY_NO_GATEWAY = "/WebDavPropertyEditNG";
	private static final String GATEWAY_STREAMING_HEADER_NAME = "PTGW-Streaming";
	private static final String GATEWAY_STREAMING_HEADER_YES_VALUE = "Yes";
	private static final String WEB_DAV_METHOD_GET = "get";
	private static final String WEB_DAV_METHOD_PROPFIND = "propfind";
		
	// Static members
	private static WebDavServerObjectVendor instance = null;
	private static boolean isInPlaceEditingEnabled = false;
	private static boolean isInPlaceEditingGatewayed = false;
	private static boolean isWebDavClientAccessEnabled = false;
	private static boolean isWebDavClientAccessGatewayed = false;
	private String portalAuthBaseURI = null;
	
	private WebDavServerObjectVendor() { }
	
	/**
	 * The four feature flags are read once, when the instance is first created, and every flag
	 * defaults to true. The method is not synchronized, so two threads that arrive together can
	 * both build an instance and both read the properties.
	 */
	public static WebDavServerObjectVendor getInstance() {
		if (null == instance) {
			instance = new WebDavServerObjectVendor();
			isInPlaceEditingEnabled = ContentSystem.getBoolProperty(
					"WebDavInPlaceEditingEnabled", true);
			isInPlaceEditingGatewayed = ContentSystem.getBoolProperty(
					"WebDavInPlaceEditingIsGatewayed", true);
			isWebDavClientAccessEnabled = ContentSystem.getBoolProperty(
					"WebDavClientAccessEnabled", true);
			isWebDavClientAccessGatewayed = ContentSystem.getBoolProperty(
					"WebDavClientAccessIsGatewayed", true);
		}
		return instance;
	}
	
	
	// ####################################
	// # Methods
	// ####################################
	
	public IWebDavPassport getWebDavPassport(HttpSession session, String username, String password, String servletPath, Locale locale, String requestPath,
			HttpServletRequest request, HttpServletResponse response)
			throws WebDavAuthenticationFailedException, WebDavIllegalValueException, WebDavOperationNotSupportedException {

		// --------------------------------------------------------------------------------
		// The code being invoked from this method will be at the static or instance level,
		// so we need to make sure that the UserContext includes the user's Locale.  Here, I
		// will place the *browser's* locale of the current user in the UserContext.
		// --------------------------------------------------------------------------------
		UserContext userContext = new UserContext();
		// A null locale falls back to en-us, so code reading "Locale" from the UserContext always
		// finds a value.
		if(locale != null) {
			userContext.put("Locale", locale);
		}
		else {
			userContext.put("Locale", new Locale("en", "us"));
		}
						
		
		// --------------------------------------------------------------------------------
		// Now do some work with the header in "response".
		// (a) PTGW-Streaming - make sure gateway doesn't buffer response
		// --------------------------------------------------------------------------------
		if(isWebDavClientAccessGatewayed() || isWebDavInPlaceEditingGatewayed()) {
			// Add the headers for streaming through the gateway
			String method = request.getMethod();			
			// The streaming header is only set for GET and PROPFIND, and only when either access
			// mode is gatewayed. Other methods such as PUT are left unchanged.
			if(WEB_DAV_METHOD_GET.equalsIgnoreCase(method) || WEB_DAV_METHOD_PROPFIND.equalsIgnoreCase(method)) {
				response.setHeader(GATEWAY_STREAMING_HEADER_NAME, GATEWAY_STREAMING_HEADER_YES_VALUE);
			}
		}
		
		// Now set the ContentSystem for the current thread
		ContentSystem.setInstance(userContext);
		
		// --------------------------------------------------------------------------------
		// This is either web edit or the WebDav client
		// --------------------------------------------------------------------------------
		WebDavPassport passport = null;
		// Any servlet path other than the two property-edit paths goes through client
		// authentication. The comparison ignores case, and a null servletPath throws a
		// NullPointerException here.
		if(!servletPath.equalsIgnoreCase(SERVLET_PATH_FILE_PROPERTY) && !servletPath.equalsIgnoreCase(SERVLET_PATH_FILE_PROPERTY_NO_GATEWAY)) {
			// This is the normal case of a WebDAV client via the WebDAV servlet
			passport = getPassport(session, username, password, locale, request, response);
		}
		else {
			// This is a web edit session
			passport = getPassportForWebEdit(session, requestPath, locale);
		}
		return passport;

	}
	
	
	// ------------------------------------------------------------
	// getWebDavResource
	// ------------------------------------------------------------	
	public IWebDavResource getWebDavResource(String path, String servletPath, String lockToken, IWebDavPassport passport)
			throws WebDavResourceNotFoundException,
			WebDavInsufficientPrivilegesException, WebDavIllegalValueException, WebDavOperationNotSupportedException {
		
		// This cast assumes the passport was produced by getWebDavPassport. A passport from any
		// other source fails with a ClassCastException.
		WebDavPassport csPassport = (WebDavPassport) passport;
		
		// --------------------------------------------------
		// The passport already has the user's credentials, so
		// we don't need to worry about security right now.
		// --------------------------------------------------
		IWebDavResource resource = null;
		try {
			// This split must use the same servlet-path test as getWebDavPassport, so that a web
			// edit passport always resolves to a file property resource.
			if(!servletPath.equalsIgnoreCase(SERVLET_PATH_FILE_PROPERTY) && !servletPath.equalsIgnoreCase(SERVLET_PATH_FILE_PROPERTY_NO_GATEWAY)) {
				resource = getContentServerResource(path, csPassport);
			}
			else {
				resource = getContentServerFileProperty(path, csPassport);
			}
			return resource;
		} catch (DataNotFoundException dnfe) {
			// A missing item becomes a WebDAV "not found". Any other data failure becomes an
			// internal error.
			throw new WebDavResourceNotFoundException("The resource at path \"" + path + "\" could not be found.", dnfe);
		} catch (DataException de) {
			throw new WebDavInternalException(de);
		}
	}
	
	
    /**
     * Return the Content Server resource which corresponds to the path argument.
     * @param path the request path to the instance of a Content Server Object
     * @return the resource specified in the path
     * @throws DataException
     * @throws WebDavInsufficientPrivilegesException
     * @throws WebDavOperationNotSupportedException
     */
    protected IWebDavResource getContentServerResource(String path, WebDavPassport passport) throws DataException, WebDavInsufficientPrivilegesException, WebDavOperationNotSupportedException {
    	// A null passport is reported as a lack of privileges rather than as an illegal argument.
    	if(passport == null) {
			throw new WebDavInsufficientPrivilegesException("The passport is null");
		}
    	Folderable folderable  = null;
    	Folder rootFolder = passport.getContentServerSession().getSite().getRootFolder();
    	// --------------------------------------------------
    	// If path is the root, then just return the webdav 
    	// root which will be the content server root
    	// --------------------------------------------------
    	if(path != null && !(path.equals("/"))) {
    		// ----------------------------------------
            // This can be a folder, a file or a null item
            // ----------------------------------------
    		folderable  = rootFolder.getObjectByPath(path, Folderable.class);
    	}
    	else {
    		// Both a null path and "/" resolve to the site root folder.
    		folderable  = rootFolder;
    	}
    	WebDavResource resource = null;
    	if(folderable instanceof Folder) {
    		resource = new WebDavCollection((Folder)folderable, passport);
    	}
    	else if(folderable instanceof ContentItem) {    		
    		resource = new WebDavFileItem((ContentItem)folderable, passport);
    	}
    	else {
            // A lookup that returns neither a Folder nor a ContentItem ends up here, including a
            // null result. The message then reads "null does not support webDAV" when path was
            // null.
            throw new WebDavOperationNotSupportedException(path + " does not support webDAV");        
    	}
        return resource;
    }
    
    
    /**
     * Resolves the web edit session from the token that forms the first path segment. If the token
     * yields nothing, the web edit id cached in the HTTP session is used instead.
     */
    protected IWebDavResource getContentServerFileProperty(String path, WebDavPassport passport) throws WebDavIllegalValueException, WebDavResourceNotFoundException {
    		    	
    	// ----------------------------------------
		// Parse out the authTokenId
		// This starts with the first "/" and ends at the second "/"
		// ----------------------------------------
		String authTokenId = WebDavUtil.getAuthTokenIdFromRequestPath(path);
    	
		// ----------------------------------------
		// Parse out the web edit sessionId
		// ----------------------------------------
		String webEditSessionId = getWebEditSessionId(passport.getSession(), authTokenId);
				
		WebEditSession webEditSession = null;
		try {
			webEditSession = WebEditSession.getWebEditSession(webEditSessionId);
		} catch (DoesNotExistException dnee) {
			// Here a missing web edit session is reported as "not found". During passport creation
			// the same condition is reported as an authentication failure.
			throw new WebDavResourceNotFoundException("Could not find the web edit session", dnee);
		}  
		try {    		
			return new WebDavFileProperty(passport, webEditSession);
		} catch (DataException de) {
			throw new WebDavInternalException(de);
		}
	}
    
    
    // ####################################
  	// # Methods to get the WebDavPassport
  	// ####################################
    
    /**
     * Return the WebDavPassport for the WebDav client.  This code will be involved in authenticating users of
     * the WebDav client when the credentials get passed as clear text in the http request.  This is invoked
     * only from the WebDAV servlet and not the web edit servlet.
     * @throws WebDavAuthenticationFailedException
     * @throws WebDavOperationNotSupportedException
     */
    protected WebDavPassport getPassport(HttpSession session,
                                         String username,
                                         String password,
                                         Locale locale,
                                         HttpServletRequest request,
                                         HttpServletResponse response) throws WebDavAuthenticationFailedException, WebDavOperationNotSupportedException {

        // This check runs before any credential check, so a disabled feature is never answered
        // with an authentication prompt.
        if(!isWebDavClientAccessEnabled) {
        	throw new WebDavOperationNotSupportedException("WebDAV client access is not enabled");
        }
        // A new or absent HTTP session with no credentials cannot be identified, so the client is
        // asked to authenticate.
        if((session == null || session.isNew()) && username == null && password == null) {
            // ----------------------------------------
        	// When access is gatewayed, both the password and the username will be null after a logout
            // When access is NOT gatewayed, there is nothing we can do
            // because we need the credentials somewhere!!!  That is,
            // either in the http request or a previous session.
        	// Therefore we need to prompt for the credentials.
            // ----------------------------------------
            throw new WebDavAuthenticationFailedException();
        }                       
        
        Session contentServerSession = null;
        
        // session can still be null here if a username or password was supplied. In that case a
        // new http session is created for this request.
        if (session == null) {
            session = request.getSession(true);
        }
        String sessionId = (String)session.getAttribute(SID);
        if (sessionId != null) {
            try {
                // A stale SID is not an error. The session lookup falls through to a fresh login
                // below.
                contentServerSession = Session.get(sessionId);
            } catch (DoesNotExistException dnee) {
                // ok...probably timed out, so we'll have to try again
            	// below.
            }
        }

        if (contentServerSession != null) {
            // An existing content session is reused only after confirming it belongs to the same
            // user who is asking now.
            if (isWebDavClientAccessGatewayed()) {
            	// Check to make sure we have the same user
               validateSessionGateway(session, request, response, contentServerSession);
            }
            else {
                // Check to make sure we have the same user
                validateSessionNoGateway(session, username, contentServerSession);
            }
        }
        else {
            // We need to authenticate the user
            if (isWebDavClientAccessGatewayed()) {
                contentServerSession = authenticateGateway(request, response);
            }
            else {
                contentServerSession = authenticateNoGateway(username, password);
            }
        }

        // --------------------------------------------------------------------------------
        // Now populate the http session and return the result
        // --------------------------------------------------------------------------------
        // Put the sessionId in the http session for future http requests
        session.setAttribute(SID, contentServerSession.getId());
        // Keep the http session alive for 1800 minutes
        session.setMaxInactiveInterval(1800 * 60);
        // 1800 * 60 = 108000 seconds, which is 30 hours. The gateway flag passed here is the
        // client-access one, not the in-place editing one.
        return new WebDavPassport(session, contentServerSession, locale, isWebDavClientAccessGatewayed, false);
    }
    

	/**
	 * Usernames are compared without regard to case. On a mismatch the HTTP session is
	 * invalidated, and the caller must log in again.
	 */
	private void validateSessionNoGateway(HttpSession session, String username, Session contentServerSession) throws WebDavAuthenticationFailedException {
		try {
			// Check to make sure we have the same user
			String sessionUserName = contentServerSession.getUser().getAccount().getLoginName();
			// A null username never matches, and the call throws a NullPointerException if the
			// stored login name is null.
			if (! sessionUserName.equalsIgnoreCase(username)) {
			    // Different user, so make sure the old login gets removed completely
			    session.removeAttribute(SID);
			    session.invalidate();
			    throw new WebDavAuthenticationFailedException("The user needs to log in again.");
			}
		}
		catch (DataException de) {
			throw new WebDavInternalException(de);
		}
	}
	
	
	/**
	 * Gets the current user's identity from the portlet context supplied by the gateway, instead
	 * of from request credentials.
	 */
	private void validateSessionGateway(HttpSession session, HttpServletRequest request, HttpServletResponse response, Session contentServerSession) throws WebDavAuthenticationFailedException {
    	try {
    		IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);    		
    		String userName = portletContext.getUser().getUserName();    		
    		String sessionUserName = contentServerSession.getUser().getAccount().getLoginName();
    		if (! sessionUserName.equalsIgnoreCase(userName)) {
    		    // Different user, so make sure the old login gets removed completely
    		    session.removeAttribute(SID);
    		    session.invalidate();
    		    throw new WebDavAuthenticationFailedException("The user needs to log in again.");
    		}
    	} catch (DataException de) {
    		throw new WebDavInternalException(de);    		
    	} 
	}
	
	
	/**
	 * Credentials are checked against the portal through SOAP. The portal user id returned is then
	 * used to open the content session.
	 */
	private Session authenticateNoGateway(String username, String password) throws WebDavAuthenticationFailedException {

		Session contentServerSession = null;
		// We need the user name
    	if (username == null) {
    		throw new WebDavAuthenticationFailedException("The user name and password could not be found in the request");
    	}
    	
    	String soapEndpoint = WebDavUtil.getPortalSOAPEndpoint();
    	    	
	    // -1 is never used. Every failure path in the try block below throws before User.login
	    // runs.
	    int userid = -1;
	    try {
	    	IRemoteSession remoteSession = RemoteSessionFactory.getExplicitLoginContext(new URL(soapEndpoint), username, password);
	    	IUserManager userMgr = remoteSession.getUserManager();
	    	userid = userMgr.getCurrentUserID();
	    } catch (MalformedURLException mue) {
	    	throw new WebDavInternalException("The SOAP endpoint is invalid  \"" + soapEndpoint + "\"", mue);
	    } catch (PortalException pe) {
	    	// Only a portal rejection is treated as bad credentials. URL and transport errors are
	    	// reported as internal errors.
	    	throw new WebDavAuthenticationFailedException(pe);
		} catch (RemoteException re) {
			throw new WebDavInternalException(re);
		}
	    try {
	    	// Login
	    	contentServerSession = User.login(userid, username);
	    	return contentServerSession;
	    } catch (ContentSecurityException cse) {
	    	throw new WebDavAuthenticationFailedException(cse);
	    } catch (DataException de) {
	    	throw new WebDavInternalException(de);
	    }
	}
    
    /**
     * The portlet context supplies the user id and name, so no password is involved.
     */
    private Session authenticateGateway(HttpServletRequest request, HttpServletResponse response) throws WebDavAuthenticationFailedException {   
    	
    	Session contentServerSession = null;
    	
    	IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
		String userName = portletContext.getUser().getUserName();
		int userId = portletContext.getUser().getUserID();
		
    	try {
    		contentServerSession = User.login(userId, userName);
    	} catch (ContentSecurityException cse) { 
    		throw new WebDavAuthenticationFailedException(cse);
    	} catch (DataException de) {
    		throw new WebDavInternalException(de);
    	}
		
    	// Once the user is logged in, capture the portal's auth URL
		captureGatewayAuthURL(portletContext.getRequest());
		
    	return contentServerSession;
    }

    
    /**
     * Return a WebDavPassport for a web edit session.
     * @throws WebDavIllegalValueException
     * @throws WebDavOperationNotSupportedException
     * @throws WebDavAuthenticationFailedException 
     */
	protected WebDavPassport getPassportForWebEdit(HttpSession session, String requestPath, Locale locale) throws WebDavIllegalValueException, WebDavOperationNotSupportedException, WebDavAuthenticationFailedException {
		// The token is the first segment of requestPath. For example, "/abc/doc.txt" gives "abc".
		if(!isInPlaceEditingEnabled) {
			throw new WebDavOperationNotSupportedException("WebDAV in-place editing is not enabled");
		}
		// ----------------------------------------
		// Parse out the authTokenId
		// This starts with the first "/" and ends at the second "/"
		// ----------------------------------------
		String authTokenId = WebDavUtil.getAuthTokenIdFromRequestPath(requestPath);

		// ----------------------------------------
		// Parse out the web edit sessionId
		// ----------------------------------------
		String webEditSessionId = getWebEditSessionId(session, authTokenId);
		
		WebEditSession webEditSession = null;
		try {
			webEditSession = WebEditSession.getWebEditSession(webEditSessionId);
		} catch (DoesNotExistException dnee) {
			throw new WebDavAuthenticationFailedException("Could not find the web edit session", dnee);
		}  
		// The id is cached so that later requests whose token gives no session id can still find
		// the session.
		if(session != null) {
			session.setAttribute(WEBDAV_CID, webEditSessionId);
		}
		return new WebDavPassport(session, webEditSession, locale, isInPlaceEditingGatewayed, false);
	}
	
	
	/**
     * Return the web edit session identifier  
     * @throws WebDavIllegalValueException
     */
	private String getWebEditSessionId(HttpSession session, String authTokenId) throws WebDavIllegalValueException {
		
		// The session id decoded from the token takes precedence over the value cached in the HTTP
		// session.
		String sessionId = WebDavAuthToken.getSessionIdFromAuthToken(authTokenId);
		// ----------------------------------------
		// If the auth token doesn't yield a session id,
		// fall back to the one cached in the http session.
		// ----------------------------------------
		if(sessionId == null && session != null) {
			sessionId = (String)session.getAttribute(WEBDAV_CID);
		}
		if(sessionId == null) {
			throw new WebDavIllegalValueException("Could not get the session id");
		}
		return sessionId;
	}
	
	
    // ####################################
  	// # WDAV runtime flags
  	// ####################################
	
	public boolean isWebDavInPlaceEditingEnabled() {
		return isInPlaceEditingEnabled;
	}
	
	public boolean isWebDavInPlaceEditingGatewayed() {
		return isInPlaceEditingGatewayed;
	}
	
	protected boolean isWebDavClientAccessEnabled() {
		return isWebDavClientAccessEnabled;
	}
	
	protected boolean isWebDavClientAccessGatewayed() {
		return isWebDavClientAccessGatewayed;
	}

	
	// ####################################
  	// # Portal URLs
  	// ####################################

	public String getPortalAuthBaseURI() {
		return portalAuthBaseURI;
	}
	
	
	/**
	 * Synchronized and write-once: after the first non-null result, later calls do nothing. A
	 * return URL that matches neither pattern leaves the field null, so the next call tries again.
	 */
	public synchronized void captureGatewayAuthURL(IPortletRequest portletRequest) {
		if(null == portalAuthBaseURI) {			
			URL returnURL = portletRequest.getReturnURI();
			if(null != returnURL) {
				String urlStr = returnURL.toExternalForm();
				int indexPortalArgs = urlStr.indexOf(PORTAL_ARGUMENTS);
				int indexServerPt = urlStr.indexOf(SERVER_PT);
				if(indexPortalArgs > 0) {
					// Build it like this:
					// (a) take everything up to PTARGS
					// (b) take everything from gateway to the end
					// Return (a)auth(b)					
					String portalBaseURI = urlStr.substring(0, indexPortalArgs);
					// This index is taken from the full URL but applied to the prefix before
					// PTARGS. It only works if "gateway" appears before PTARGS.
					indexPortalArgs = urlStr.indexOf(GATEWAY);
					if(indexPortalArgs > 0) {
						portalAuthBaseURI = portalBaseURI.substring(0, indexPortalArgs) + AUTH + SLASH + portalBaseURI.substring(indexPortalArgs);
					}
				}
				else if(indexServerPt > 0){
					// Build <base>/server.pt/auth/gateway/ from the return URL
					String portalBaseURI = urlStr.substring(0, indexServerPt + SERVER_PT.length());
					if(portalBaseURI.endsWith(SLASH)) {
						// Build the URL and return
						portalAuthBaseURI = urlStr.substring(0, indexServerPt + SERVER_PT.length()) + AUTH + SLASH + GATEWAY + SLASH;
					}
					else {
						// Build the URL and return
						portalAuthBaseURI = urlStr.substring(0, indexServerPt + SERVER_PT.length() - 1) + SLASH + AUTH + SLASH + GATEWAY + SLASH;
					}
				}
			}
		}
	}
}
