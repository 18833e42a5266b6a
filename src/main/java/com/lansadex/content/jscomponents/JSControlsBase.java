package com.lansadex.content.jscomponents;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Editor;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.jscontrols.JSStandaloneComponent;
import com.lansadex.jscontrols.UIMode;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.action.JSHTTPGetXMLAction;
import com.lansadex.jscontrols.action.JSURLAction;
import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.menu.JSSimpleMenuItem;
import com.lansadex.jscontrols.toolbar.JSToolbarButton;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base class for any command sent to a content JS Component.
 *
 * Represents a message for a JS Controls component.  Message can be one of
 * the following: (1) a request for initialization HTML, or (2) an update XML
 * block, or (3) a request to execute XML actions.
 */
public abstract class JSControlsBase
{
	/** Request ID used for sending actions that update control **/
	public static final int ACTION_UPDATE_CONTROL = 500;

	/** The js control. */
	protected JSStandaloneComponent jscontrol;

	/** The action generator. */
	protected ActionGenerator actionGenerator;

	private String sessionId = null;
	private String clientId  = null;
	private String contentImagesUri = null;
	private String portalImagesUri  = null;
	private String workflowImagesUri  = null;
	private boolean amEditing = true;

	public JSControlsBase(JSStandaloneComponent newJSControl, HttpClient client, HttpServletRequest request, HttpServletResponse response) 
	{
		this.jscontrol = newJSControl;
		
		// Set the version of the JS Controls to use
		// If the property isn't defined then don't override the default
		int jsControlsVer = ContentSystem.getIntProperty("JSComponents.JSControls.Version",-1);
		// -1 means the property is not set, and the control keeps its default version.
		if (jsControlsVer != -1) {
			jscontrol.setVersion(jsControlsVer);			
		}
		// Runs before the image URLs are read below, which depend on the control's image server
		// URL.
		jscontrol.initFromPortletRequest(request);
		try {
			String alternateImageUrl = ContentSystem.getProperty("JSComponents.AlternateImageServerUrl");
			// A bad URL is logged and skipped, so construction carries on with the default image
			// server.
			if (alternateImageUrl != null) {
				jscontrol.setImageServerConnectionURL(new URL(alternateImageUrl));
			}
		} catch (MalformedURLException e) {
			ContentSystem.err.println("Error created URL from property JSComponents.AlternateImageServerUrl in content.properties");
			e.printStackTrace(ContentSystem.err);
		}

		Session session = client.getSession();
		this.sessionId = session.getId();

		this.clientId = client.getId();

		// All three image URIs come from the control's image server, so an alternate URL set above
		// changes all of them.
		this.contentImagesUri = PortalClient.getImageServerUri(jscontrol.getImageServerURL().toExternalForm());

		this.portalImagesUri = PortalClient.getPortalImagesUri(jscontrol.getImageServerURL().toExternalForm());

		this.workflowImagesUri = PortalClient.getWorkflowImagesUri(jscontrol.getImageServerURL().toExternalForm());

		// Created last, because its constructor calls getClientId(), which must already be set.
		this.actionGenerator = new ActionGenerator(request);

		// Find out if we are "editing".
		// We assume we are editing unless we have an editor.
		if (client.getApplication() instanceof Editor) {
			this.amEditing = ((Editor)(client.getApplication())).amEditing();
		}
	}

	/**
	 * Get the HTML used to initialize the control.
	 */
	public String getInitHTML() {
		return jscontrol.toHTML();
	}

	/**
	 * Get the XML used to update the control.
	 */
	public String getUpdateXML() 
	{
		return jscontrol.toXML();
	}

	/** 
	 * Get a reference to the JS Control. 
	 */
	public JSStandaloneComponent getJSControl() {
		return jscontrol;
	}

	protected String getSessionId() {
		return this.sessionId;
	}

	protected String getClientId() {
		return this.clientId;
	}

	protected String getContentImagesUri() {
		return this.contentImagesUri;
	}

	protected String getPortalImagesUri() {
		return this.portalImagesUri;
	}

	protected String getWorkflowImagesUri() {
		return this.workflowImagesUri;
	}

	protected boolean amEditing() {
		return this.amEditing;
	}

	/** Populates the given JSToolbarButton */
	protected void initializeToolbarButton(JSToolbarButton button,
		String objName, JSAction action, String imgUri, String imageFile,
		String imgWidth, String imgHeight, String tooltipKey, boolean isActive)
	{
		if (objName != null) button.setObjName(objName);
		JSImage image = new JSImage();
		image.setBorder(0);
		image.setImgWidth(imgWidth);
		image.setImgHeight(imgHeight);
		image.setImgSrc(
			new StringBuffer().append(imgUri).append(imageFile).toString());
		image.setTooltip(StringResource.get(tooltipKey));
		button.setImage(image);
		if (action != null) button.setAction(action);
		// The button is disabled when isActive is false.
		button.setIsDisabled(new Boolean(!isActive));
	}

	/**
	 * Creates a new JSToolbarButton for this application.
	 */
	protected JSToolbarButton createToolbarButton(String objName, JSAction action,
		String imgUri, String imageFile, String imgWidth, String imgHeight,
		String tooltipKey, boolean isActive)
	{
		JSToolbarButton button = new JSToolbarButton();
		initializeToolbarButton(button, objName, action, imgUri, imageFile, imgWidth, imgHeight, tooltipKey, isActive);
		return button;
	}

	/** Creates a new JSToolbarButton for this application. HDS style*/
	protected JSToolbarButton createToolbarButton(JSAction action,
		String imageFile, String tooltipKey, boolean isActive)
	{
		// Uses the content images URI with a 25 by 25 image and no object name.
		return createToolbarButton(null,
			action, getContentImagesUri(), imageFile,
			"25", "25", tooltipKey, isActive);
	}
	
	/**
	 * Creates a new JSSimpleMenuItem for this application.
	 */
	protected JSSimpleMenuItem createSimpleMenuItem(String objName, JSAction action,	String imgUri, String imageFile, 
													String imgWidth, String imgHeight, String tooltipKey, boolean isActive)
	{
		JSSimpleMenuItem menuItem = new JSSimpleMenuItem();
		if (objName != null) menuItem.setObjName(objName);
		JSImage image = new JSImage();
		image.setBorder(0);
		image.setImgWidth(imgWidth);
		image.setImgHeight(imgHeight);
		image.setImgSrc(new StringBuffer().append(imgUri).append(imageFile).toString());
		image.setTooltip(StringResource.get(tooltipKey));
		menuItem.setImage(image);
		if (action != null) menuItem.setAction(action);
		menuItem.setIsDisabled(new Boolean(!isActive));
		return menuItem;
	}

	/**
	 * Class to encapsulate the logic for setting an AID for an action in a selection control
	 * depending on the UI mode.  In portal, it is the fullpage aid.  In portlet, it is the xml aid.
	 */
	public class ActionGenerator
	{
		private String xmlUri;
		private String portletUri;

		/**
		 * Builds the action URIs from the given request.
		 */
		public ActionGenerator(HttpServletRequest request) 
		{
			String servletPath = request.getServletPath();

			// Count the number of slashes after the first one in the servlet path.  This tells us how
			// many levels of sub-directory the servlet path is at.
			int slashIndex = servletPath.indexOf('/', 1);
			int servletDepth = 0;
			while (slashIndex != -1) {
				servletDepth++;
				slashIndex = servletPath.indexOf('/', slashIndex + 1);
			}

			// Build the uri to the servlet that will handle requests from tree or table
			this.xmlUri = "ptui";
			for (int i=0; i<servletDepth; i++) {
				// For example, depth 2 gives "../../ptui/placeholder/placeholder".
				this.xmlUri = "../" + this.xmlUri + "/placeholder";
			}
			// ${TLM.objName} is left as-is in the URL, for the client control to fill in.
			this.xmlUri = this.xmlUri + "?cid=" + getClientId() + "&" + "objName" + "=${TLM.objName}";

			this.portletUri = request.getRequestURI() + "?aid=" + String.valueOf(ACTION_UPDATE_CONTROL)
				+ "&cid=" + getClientId()
				+ "&" + "objName" + "=${TLM.objName}";
		} 

		/**
		 * Generates an action from the specified parameters.
		 */
		public JSAction generateAction(String queryParams)
		{
			JSAction action = null;

			// A null or empty value adds nothing; otherwise it is joined on with "&", since the
			// base URIs already carry a query.
			if (queryParams != null && !queryParams.equals( "")) {
				queryParams = "&" + queryParams;
			} else {
				queryParams = "";
			}

			if ( jscontrol.getUIMode().equals( UIMode.DEGRADED)) {
				// In portal load the server side generated servlet url with a cache-busting timestamp
				action = new JSURLAction( this.portletUri + "&fbr=" + System.currentTimeMillis() + queryParams);
			} else {
				// In JS controls request the control's XML from the servlet
				action = new JSHTTPGetXMLAction( this.xmlUri + queryParams);
			}

			return action;
		}
	}


}
