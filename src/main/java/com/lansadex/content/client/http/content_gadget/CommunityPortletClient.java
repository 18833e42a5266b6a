/*
 * Lets a user customize a Portlet Manager portlet for one community and page, or revert it to the
 * portlet's default item. The nested factory reads portlet, community and page ids from the query
 * string, falling back to the portlet request for any that are absent. It checks that community
 * customization is enabled and that the user has PUBLISH permission, then looks up any existing
 * community config and picks the matching constructor. On each request, updateState copies form
 * values into the editor's edits and executeActions runs the chosen action. updatePage then fills
 * a CommunityPortletPage. The customization flag, the community config and the preview URL carry
 * state between requests.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.app.PortletConfigEditor;
import com.lansadex.content.app.PortletEditorConfiguration;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.CIEditorUiHelper;
import com.lansadex.content.client.http.ContentItemEditorClient;
import com.lansadex.content.client.http.ContentItemPortalClient;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.CommunityPortletConfig;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataCommPortletNotFoundException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataMissingRequiredPropertiesException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataPortletNotFoundException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.CommunityId;
import com.lansadex.content.util.portal.PortletId;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.NotInRequestException;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;
import com.lansadex.remote.prc.Alignment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
This class provides an HTTP Session Client for editing portlet
details for customizing an existing Portlet Manager portlet for
the specified community.
*/
public class CommunityPortletClient
	extends PortletBaseClient
	implements ContentItemEditorClient
{
	// cached class reference for the logger
	static Class communityPortletClientClass;

	//Logger
	private static final Log LOG = LogFactory.getLog(communityPortletClientClass == null ? (communityPortletClientClass = loadClass("com.lansadex.content.client.http.content_gadget.CommunityPortletClient")) : communityPortletClientClass);
	
	/**
	 * Passed to PortalClient.getHttpPage, which uses it to build the client and its pages for this
	 * editor.
	 */
	protected static final CommunityPortletClientFactory factory = new CommunityPortletClientFactory();

	/**
	 * Flipped by the delete and create actions; only ACTION_FINISH acts on it, either saving and
	 * publishing the community item or deleting it.
	 */
	private boolean isCustomized = false;
	private PortletConfig portletConfig;
	/**
	 * Stays null until a community item is first saved on finish; a fresh config is then created
	 * and linked to the editor's item.
	 */
	private CommunityPortletConfig commPortletConfig;
	/**
	 * These three ids are not set by the constructors; the factory assigns them after initialize,
	 * and ACTION_FINISH uses them to save settings and to name the item.
	 */
	private int portletId;
	private int communityId;
	private int pageId;
	/**
	 * Filled only for header-aligned portlets; while null, the page shows the "none" style label.
	 */
	private String defaultPortalStyle = null; //the default portal style setting for this portlet

	/**
	 * Set by the preview action and cleared by the next updatePage, so a preview URL reaches only
	 * one rendered page.
	 */
	private String previewUrl = null; //null if not previewing.

	private CIEditorUiHelper uiHelper = null;

	/**
	 * 300000 ms, which is five minutes, passed to the base client as its timeout.
	 */
	private static long timeoutMillis = 300000L;

	// Setting containing the uuid of the customized Community portlet object (used for upgrading content canvases)
	public final static String CONTENT_CANVAS_UPGRADE_PREFNAME = "PCS-ContentItem-UUID";

	/**
	 * The cast assumes the page built through the factory is a CommunityPortletPage, which is the
	 * type both createHttpPage and updatePage produce.
	 */
	public static CommunityPortletPage getCommunityPortletPage(
			HttpServletRequest request,
			HttpServletResponse response)
	{
		return (CommunityPortletPage) PortalClient.getHttpPage(factory, request, response);
	}

	// action constants //
	public static final int ACTION_FINISH = 100;
	public static final int ACTION_DELETE_ITEM = 101;
	public static final int ACTION_CREATE_COMMUNITY_ITEM = 102;
	public static final int ACTION_PREVIEW_COMMUNITY_ITEM = 103;
	public static final int ACTION_UNLOCK_ITEM = 104;


	/**
	 * Uncustomized case: the editor opens on the container and content type of the portlet's
	 * default item, so a community item of that type can be made there if the user customizes.
	 */
	public CommunityPortletClient(Session session, PortletConfig portletConfig) throws DataException
	{
		super(new ContentItemPortalEditor(
			      session,
			      ((ContentItem) portletConfig.getItem()).getContainer(),
			      ((ContentItem) portletConfig.getItem()).getContentType()),
		      	  timeoutMillis);
		this.portletConfig = portletConfig;
		this.commPortletConfig = null;
		this.isCustomized = false;
	}

	public CommunityPortletClient(
			Session session,
			CommunityPortletConfig commPortletConfig,
			PortletConfig portletConfig
			) throws DataException
	{
		// Customized case: the editor opens directly on the community's existing item.
		super(new ContentItemPortalEditor(session, commPortletConfig.getItem(), true), timeoutMillis);
		this.portletConfig = portletConfig;
		this.commPortletConfig = commPortletConfig;
		this.isCustomized = true;
	}

	protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
	{
		if ( ! super.updateState(request, response))
		{
			return false;
		}
		ContentItemPortalEditor editor = (ContentItemPortalEditor) application;
		// We cannot use ContentItemPortalEditor's updateState method, as it may be an existing item
		if( isCustomized && editor.amEditing() )
		{
			ContentItemEdits oldEdits = editor.getEdits();
			ContentItemEdits edits = (ContentItemEdits)oldEdits.clone();
			ContentItemPortalClient.updateEditsProperties(request, editor, edits, oldEdits, 0 /* top level offset */);
			editor.updateEdits(edits);
			return true;
		}
		return true;
	}

	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
	{
		int action = HttpClient.getActionId(request);

		Site site = session.getSite();
		ContentItemPortalEditor editor = (ContentItemPortalEditor) application;

		try
		{

		    switch(action)
		    {		
		      case ACTION_FINISH:
		        try
		        {
		          // Settings are saved before the item work, and a failure here is only logged, so
		          // finishing still proceeds.
		          saveSettings(
		              request, response,
		              SettingType.CommunityPortlet,
		              portletId, communityId);
		        }
		        catch (Exception e)
		        {
		          // The error is only logged; no message is displayed.
		        	LOG.error("Unexpected error attempting to save portlet settings to portal database", e);
		        }

		        // Set this community item to be the customized one.  Save and publish the edits.
		        if( isCustomized )
		        {
		          if( editor.amEditing())
		          {
		            // A new item gets a name built from the ids; for example, portlet 12,
		            // community 5, page 7 and item 42 give "12-5-7-42".
		            if( editor.editingNew())
		            {
		              ContentItemEdits edits = editor.getEdits();
		              edits.name = portletId + "-" + communityId + "-" + pageId + "-" +
		                  editor.getContentItem().getId();
		              editor.updateEdits(edits);
		            }
		            // Edits are saved before publishing, so the published item includes them.
		            editor.saveEdits();
		            editor.publish();
		          }

		          // The community link is created only the first time. save stores it and cancel
		          // releases the lock it holds.
		          if(commPortletConfig == null)
		          {
		            PortletToolbox toolbox = site.getPortletToolbox();
		            commPortletConfig = toolbox.createCommunityPortletConfig(
		                new PortletId(portletId), new CommunityId(communityId), pageId);
		            commPortletConfig.setItem(editor.getContentItem());
		            commPortletConfig.save();
		            commPortletConfig.cancel();  //release it
		          }
		        }
		        // Revert to default portlet if it was previously customized
		        else
		        {
		          // Reverting removes an existing item being edited: its edits are cancelled, then
		          // the item is deleted. A new, unsaved item is left alone.
		          if( !editor.editingNew() && editor.amEditing() )
		          {
		          editor.cancel();
		          editor.getContentItem().delete();
		          }
		        }

		        // Finish always closes the client, whichever branch ran.
		        close();
		        return true;

		      case ACTION_DELETE_ITEM:
		          // Delete and create change only the flag; nothing is stored until ACTION_FINISH.
		          isCustomized = false;
		          return true;
		          
		      case ACTION_CREATE_COMMUNITY_ITEM:
		    	  isCustomized = true;
		    	  return true;

		      case ACTION_PREVIEW_COMMUNITY_ITEM:
		    	  previewUrl = editor.preview();
		    	  return true;

		      case ACTION_UNLOCK_ITEM:
		    	  // After unlocking, the editor re-enters edit mode so editing can continue.
		    	  editor.unlock();
		    	  editor.editMode();
		    	  return true;

		      default:
		    	  // Property actions read their target from the propertyPos parameter, which
		    	  // defaults to -1 when absent. Any other action goes to the base client.
		    	  if ( ContentItemPortalClient.isPropertyAction(action) )
		    	  {
		    		  int pos = HttpClient.getIntParameter(request, "propertyPos", -1);
		    		  ContentItemPortalClient.executePropertyAction(request, response, editor, action, pos);
		    		  return true;
		    	  }
		    	  else
		    	  {
		    		  return super.executeActions(request, response);
		    	  }
		    }
		}
		catch(DataMissingRequiredPropertiesException e)
		{
			// The missing property list is stored on the UI helper so the page can mark those
			// fields; the request still counts as handled.
			uiHelper.missingRequiredList = e.getPropertyList();
			message = e.getMessage();
			return true;
		}
		catch(ContentException e)
		{
			// Errors with a user message show it as is; other errors are logged and replaced by a
			// general failure string. Both use message type 1.
			if ( e.hasUserMessage() )
				message = e.getMessage();
			else
			{
				LOG.error(e.getMessage(), e);
				message = StringResource.get("HttpClientGeneralFailure");
			}
			messageType = 1;
			return true;
		}

	}

	protected boolean updatePage()
	{
		// A fresh page is built on every request, and the base class fills its common parts first.
		CommunityPortletPage page = new CommunityPortletPage(this);
		if ( !super.updatePage(page) ) 
			return false;
		
		// Message and type are reset once the base page is built, so they do not carry over into
		// the next request.
		this.message = "";
		this.messageType = 3;
		
		CIEditorUiHelper uiHelper = this.uiHelper;
		uiHelper.locale = StringResource.getContextLocale();
		
		//Set the previewUrl
		page.previewUrl = (previewUrl == null) ? "" : previewUrl;
		previewUrl = null;

		// Set the Default style from the Portlet Manager settings.
		if (defaultPortalStyle == null)
		{
			page.defaultPortalStyleName = StringResource.get("CommunityPortletDefaultStyleNone");
		}
		else
		{
			// The stored style key is turned into a display name through the page's styleMap; a
			// key missing from the map gives null.
			page.defaultPortalStyleName = (String) page.styleMap.get(defaultPortalStyle);
		}

		try {

			if(isCustomized)
			{
				// The UI object for the community item exists only when customizing; otherwise it
				// stays null on the page.
				page.communityPortletItem = new PortletClient.InlinePortletObjectUiObject((ContentItemPortalEditor)application, null, 0, uiHelper);
			}
			
			// The default item id and the customization comments come from the portlet's default
			// item. A DataException here is only logged, and the page is still returned.
			if(portletConfig != null && portletConfig.getItem() != null)
			{
				page.defaultPortletItemId = portletConfig.getItem().getUniqueId().uniqueString();
				PortletEditorConfiguration editorConfig = PortletConfigEditor.getPortletEditorConfiguration(portletConfig);
				page.commCustComments = editorConfig.getCommunityCustomizationComments();
			}
			
		} catch (DataException e) {
			LOG.error(e.getMessage(), e);
		}
		
		this.page = page;
		return true;
	}

	/**
	 * Gets the pageId from the portlet request.  Throws a ContentRuntimeException
	 * if the pageId is not sent on the request.
	 */
	private static int getPageId(IPortletRequest portletRequest)
	{
		try
	    {
			return portletRequest.getPageID();
	    } catch (NotInRequestException e)
	    {
	    	throw new ContentRuntimeException("Error: Published Content Web Service not configured to send Page Id");
	    }
	}
	
	public ContentItemEdits.Property getContentItemEditsProperty(int propertyPosition)
	{
		return (ContentItemEdits.Property) ((ContentItemPortalEditor) application).getEdits().propertyList.get(propertyPosition);
	}

	public void setContentItemEditsProperty(ContentItemEdits.Property property, int propertyPosition)
	{
		ContentItemEdits edits = ((ContentItemPortalEditor) application).getEdits();
		// The changed edits are passed back through updateEdits so the editor stores them.
		edits.propertyList.set(propertyPosition, property);
		((ContentItemPortalEditor) application).updateEdits(edits);
	}

	public ContentItemPortalEditor.Property getContentItemEditsPropertyType(int propertyPosition)
	{
		return (ContentItemPortalEditor.Property) ((ContentItemPortalEditor) application).getProperties().get(propertyPosition);
	}
	public String getContentItemName(int propertyPosition)
	{
		return ((ContentItemPortalEditor) application).getEdits().name;
	}
	public String getContentItemId(int propertyPosition)
	{
		return ((ContentItemPortalEditor) application).getId();
	}
	public ContentItem getContentItem(int propertyPosition)
	{
		return ((ContentItemPortalEditor) application).getContentItem();
	}
	/**
	 * Used to start the logger; a missing class surfaces as NoClassDefFoundError rather than a
	 * checked exception.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}


	protected static class CommunityPortletClientFactory extends PortletBaseClientFactory
	{
		public HttpClient createHttpClient(
				HttpServletRequest request,
				HttpServletResponse response)
			throws ContentException, DataException, DoesNotExistException, ContentSecurityException
		{
			Session session = getSession(request, response);
			
			IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
			IPortletRequest portletRequest = portletContext.getRequest();
			// Each id uses -1 to mean "not in the query string" and then falls back to the portlet
			// request. A missing page id raises ContentRuntimeException through getPageId.
			int portletId = HttpClient.getIntParameter(request, "portletId", -1);
			if(portletId == -1)
				portletId = portletRequest.getPortletID();

			int communityId = HttpClient.getIntParameter(request, "communityId", -1);
			if(communityId == -1)
				communityId = portletRequest.getCommunityID();

			int pageId = HttpClient.getIntParameter(request, "pageId", -1);
			if(pageId == -1)
				pageId = getPageId(portletRequest);

			// Retrieve the portlet
			PortletToolbox toolbox = session.getSite().getPortletToolbox();
			PortletConfig portletConfig = null;
			try
			{
				// A portlet with no config is reported as a ContentException carrying a resource
				// key for the user message.
				portletConfig = toolbox.getPortletConfig(new PortletId(portletId));
			}
			catch(DataPortletNotFoundException e)
			{
				throw new ContentException("Portlet not configured.  Cannot be customized a community!",
						"CommunityPortletNotConfiguredException");
			}
			
			// Ensure the Portlet is Allowed for Community Customization
			if(! portletConfig.isCommunityConfigEnabled() )
				throw new ContentException("Can't customize this portlet to a community!",
						"CommunityPortletCustNotAllowedException");

			// Permission check for utilities that use this page: on the portlet's folder or, for a portlet
			// of one item (it has no folder), on that item's folder, where the community's item is made
			session.getSite().getCurrentUser().checkPermission(portletConfig.getFolder() != null ? portletConfig.getFolder()
					: ((ContentItem) portletConfig.getItem()).getContainer(), Permission.PUBLISH);
			
			// get the CommunityPortletConfig
			CommunityPortletConfig commPortletConfig = getCommunityPortletConfig(session.getSite(), new PortletId(portletId),
					  new CommunityId(communityId), pageId,
					  portletRequest, portletContext.getResponse());

			// If customized we need to instantiate a special client
			CommunityPortletClient client;
			// If the community item behind an existing config cannot be found, that config is
			// deleted and the client falls back to the uncustomized constructor.
			if(commPortletConfig != null)
			{
				try
				{
					client = new CommunityPortletClient(session, commPortletConfig, portletConfig);
				}
				catch(DataNotFoundException e)
				{
					commPortletConfig.delete();
					client = new CommunityPortletClient(session, portletConfig);
				}				
			}
			else
			{
				client = new CommunityPortletClient(session, portletConfig);
			}
			
			// Initialize...
			initialize(client, portletContext, session, portletId, communityId);
			client.portletId = portletId;
			client.communityId = communityId;
			client.pageId = pageId;

			// Need to do  a bit more initialization for header portlets
			try
			{
				// Only header portlets read the admin "Portal-Style" setting. Any failure is
				// logged and leaves the default style null.
				if (client.portletAlignment == Alignment.Header)
				{
					client.defaultPortalStyle = PortletBaseClient.getPortletSetting(
							"Portal-Style", SettingType.Admin,
							portletId, communityId,	portletRequest, portletContext.getRemotePortalSession());
				}
			}
			catch (Exception e)
			{
				LOG.error("Unexpected error retrieving default portal style value", e);
			} //Only log this error and continue
			

			// The UI helper is created last; executeActions and updatePage both dereference it.
			client.uiHelper = new CIEditorUiHelper(request, response, false /*isFFOptionsEditor*/, request.getLocale());
			
			return client;
		}

		public HttpPage createHttpPage(String message)
		{
			return new CommunityPortletPage(message);
		}


		/**
		 * Returns the stored config, or migrates one from the upgrade setting named by the prefix
		 * plus the page id, such as "PCS-ContentItem-UUID7" for page 7. The setting is removed
		 * after migration, so it happens once. Any failure during migration is ignored and null is
		 * returned.
		 */
		private CommunityPortletConfig getCommunityPortletConfig(
				Site site,
				PortletId portletId,
				CommunityId communityId,
				int pageId,
				IPortletRequest portletRequest,
				IPortletResponse portletResponse)
			throws DataException
		{
			PortletToolbox toolbox = site.getPortletToolbox();
			CommunityPortletConfig commPortletConfig = null;
			try
			{
				commPortletConfig = toolbox.getCommunityPortletConfig(portletId, communityId, pageId);
			}
			catch(DataCommPortletNotFoundException dce)
			{
				//search for the PCS-ContentItem-UUID setting (upgrade case)
				try
				{
					String itemUUID =
						portletRequest.getSettingValue(
							SettingType.CommunityPortlet,
							CONTENT_CANVAS_UPGRADE_PREFNAME + pageId);

					if(itemUUID != null)
					{
						ContentItem commItem = (ContentItem)site.getUniqueObject(itemUUID);
						commPortletConfig = toolbox.createCommunityPortletConfig(portletId, communityId, pageId);
						commPortletConfig.setItem(commItem);
						commPortletConfig.save();
						commPortletConfig.cancel(); //release lock
						portletResponse.removeSettingValue(
								SettingType.CommunityPortlet,
								CONTENT_CANVAS_UPGRADE_PREFNAME + pageId);
					}
				}
				    
				catch(Exception e)
				{
				    //ignored
				}
			}

			return commPortletConfig;
		}

	}

}
