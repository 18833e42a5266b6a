/*
 * Carries per-request context into WebDAV operations: the HTTP session, the locale, and flags for
 * gatewayed and edit-in-place requests. Each constructor fills one of two session kinds and leaves
 * the other null: the first sets the content-server session, the second the web-edit session.
 * WebDavResource checks getContentServerSession for null; without one it passes 0 as the portal
 * user id and rejects siteable items. Fields are set only in the constructors and read through
 * getters.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.app.Session;
import com.lansadex.webdav.server.IWebDavPassport;

import java.util.Locale;

import javax.servlet.http.HttpSession;

public class WebDavPassport implements IWebDavPassport {

	private com.lansadex.content.app.Session contentServerSession = null;
	private WebEditSession webEditSession = null;
	private HttpSession httpSession = null;
	private Locale locale = null;
    /**
     * Becomes isPathHrefGatewayed on resources, which decides whether postProcessURI rewrites
     * hrefs.
     */
    private boolean isRequestGatewayed = false;
    /**
     * Passed to resources as their isWebEditRequest flag.
     */
    private boolean isEditInPlaceRequest = false;
        
	protected WebDavPassport(HttpSession httpSession, com.lansadex.content.app.Session contentServerSession, 
						Locale locale, boolean isRequestGatewayed, boolean isEditInPlaceRequest) {
		this.httpSession = httpSession;
		this.contentServerSession = contentServerSession;
		this.locale = locale;
        this.isRequestGatewayed = isRequestGatewayed;
        this.isEditInPlaceRequest = isEditInPlaceRequest;
	}

	/**
	 * Leaves contentServerSession null, so the permission checks in WebDavResource that
	 * dereference it cannot be used with this passport.
	 */
	protected WebDavPassport(HttpSession httpSession, WebEditSession webEditSession,
						Locale locale, boolean isRequestGatewayed, boolean isEditInPlaceRequest) {
		this.httpSession = httpSession;
		this.locale = locale;
        this.isRequestGatewayed = isRequestGatewayed;
        this.isEditInPlaceRequest = isEditInPlaceRequest;
        this.webEditSession = webEditSession;
	}
	
	protected com.lansadex.content.app.Session getContentServerSession() {
		return contentServerSession;
	}

	public HttpSession getSession() {
		return httpSession;
	}

	public Locale getLocale() {
		return locale;
	}
    
    protected boolean isRequestGatewayed() {
        return isRequestGatewayed;
    }
    
    protected boolean isEditInPlaceRequest() {
        return isEditInPlaceRequest;
    }
    
    protected WebEditSession getWebEditSession() {
        return webEditSession;
    }
}
