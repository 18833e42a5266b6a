/*
 * Portal client for the comments pane of the portlet editor. It reads and writes comments on
 * object groups and portlet objects held in the edits of a PortletEditorConfigurationClient, and
 * handles select, remove and move actions on them. updateState saves posted comments,
 * executeActions applies numbered actions, and updatePage builds an ObjectCommentsPage for the
 * selected group or object. Selection is stored in the editor client's table and explorer states,
 * which this class both reads and changes. The factory creates a client only for GET requests that
 * carry "pkgcid".
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.PortletConfigEditor;
import com.lansadex.content.app.PortletConfigEdits;
import com.lansadex.content.app.PortletEditorConfiguration;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.Client;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This client is intended to be used in conjunction with PortletEditorConfigurationClient
 * to allow the users to view and edit object comments. This should only be called
 * from within the PortletEditorConfigurationClient, and is made to have read access
 * to PortletEditorConfigurationClient data.
 *
 */
public class ObjectCommentsClient extends PortalClient
{
	/**
	 * Owning editor client; all edits and selection state are read from it and written back to it.
	 */
	private PortletEditorConfigurationClient editorClient;

	/**
	 * Move codes sent in "param0" for MOVE_GROUP and MOVE_OBJECT.
	 */
	public static class MoveOperations
	{
		public static final int TOP    = 0;
		public static final int UP     = 1;
		public static final int DOWN   = 2;
		public static final int BOTTOM = 3;
	}

	/**
	 * Action ids read through HttpClient.getActionId; any other id goes to the base class.
	 */
	public static class Actions
	{
        public static final int SELECT_OBJECT					= 200;
        public static final int REMOVE_OBJECT					= 201;
        public static final int MOVE_GROUP						= 202;
        public static final int MOVE_OBJECT						= 203;
	}

    /**
     * Shared factory that getObjectCommentsPage uses to build clients and pages.
     */
    protected static final ObjectCommentsClientFactory factory = new ObjectCommentsClientFactory();

	public static ObjectCommentsPage getObjectCommentsPage( HttpServletRequest request, HttpServletResponse response )
	{
		return (ObjectCommentsPage)getHttpPage( factory, request, response );
	}

	public ObjectCommentsClient(Application application, PortletEditorConfigurationClient editorConfigClient)
	{
		super(application);
		editorClient = editorConfigClient;
	}

	protected boolean updateState( HttpServletRequest request, HttpServletResponse response )
	{
		if( !super.updateState( request, response ) )
			return false;

		// Outside editing mode, posted comments are ignored.
		if( !((PortletConfigEditor)editorClient.getApplication()).amEditing() )
			return true; // Nothing to do, please move along.

		PortletConfigEdits edits = ((PortletConfigEditor)editorClient.getApplication()).getEdits();

		// Get which object/group the user is currently editing
		int groupIndex   = getIntParameter(request, "groupIndex", -1);
		int objectIndex  = getIntParameter(request, "objectIndex", -1);

		// Get value of input fields
		String comments	 = getStringParameter( request, "comments" );

		// With only groupIndex posted, the comments go to the group; with objectIndex as well,
		// they go to that object. If groupIndex or comments is missing, nothing changes, but the
		// edits are still written back through updateEdits.
		if( groupIndex != -1 && comments != null )
		{
			if( objectIndex == -1 )
				((PortletEditorConfiguration.ObjectGroup)edits.editorConfig.getObjectGroups().get(groupIndex)).setComments(comments);
			else
			{
				PortletEditorConfiguration.PortletObject object = edits.editorConfig.getPortletObject(groupIndex, objectIndex);
				object.setComments(comments);
			}
		}

		((PortletConfigEditor)editorClient.getApplication()).updateEdits( edits );

		return true;
	}

	protected boolean executeActions( HttpServletRequest request, HttpServletResponse response )
	{
		int action = HttpClient.getActionId( request );
		PortletConfigEditor portletEditor = ((PortletConfigEditor)editorClient.getApplication());
		// newpos stays -1 for an unknown move code, and setting it as the selected row then clears
		// the selection.
		int newpos = -1;
		switch (action)
		{
		case Actions.SELECT_OBJECT:
			// param0 is the row to select. Focused control 2 is not the group-only value 1 that
			// updatePage checks, so the selected object is shown.
			int index = getIntParameter( request, "param0" );
			editorClient.portletObjectsTableState.setSelectedRowIndex( index );
			editorClient.portletObjectsExplorerState.setFocusedControl( 2 );
			break;
		case Actions.REMOVE_OBJECT:
			int itemIndex = getIntParameter( request, "param0" );
			// Removes the object from the currently selected group and then clears the object
			// selection.
			portletEditor.removePortletObject(editorClient.portletObjectGroupsTableState.getSelectedRowIndex(), itemIndex);
			editorClient.portletObjectsTableState.setSelectedRowIndex(-1);
			break;
		case Actions.MOVE_GROUP:
			int move = getIntParameter(request, "param0");
			int groupIndex = getIntParameter(request, "param1");
			switch (move)
			{
			case MoveOperations.TOP:
				newpos = portletEditor.moveObjectGroupToTop(groupIndex);
				break;
			case MoveOperations.UP:
				newpos = portletEditor.moveObjectGroupUp(groupIndex);
				break;
			case MoveOperations.DOWN:
				newpos = portletEditor.moveObjectGroupDown(groupIndex);
				break;
			case MoveOperations.BOTTOM:
				newpos = portletEditor.moveObjectGroupToBottom(groupIndex);
				break;
			}
			// Selects the group's new position so the selection follows the moved group.
			editorClient.portletObjectGroupsTableState.setSelectedRowIndex(newpos);
			break;
		case Actions.MOVE_OBJECT:
			int moveOperation = getIntParameter(request, "param0");
			// param1 is the group index and param2 is the object index within that group.
			int index1 = getIntParameter(request, "param1");
			int objectIndex = getIntParameter(request, "param2");
			switch (moveOperation)
			{
			case MoveOperations.TOP:
				newpos = portletEditor.movePortletObjectToTop(index1, objectIndex);
				break;
			case MoveOperations.UP:
				newpos = portletEditor.movePortletObjectUp(index1, objectIndex);
				break;
			case MoveOperations.DOWN:
				newpos = portletEditor.movePortletObjectDown(index1, objectIndex);
				break;
			case MoveOperations.BOTTOM:
				newpos = portletEditor.movePortletObjectToBottom(index1, objectIndex);
				break;
			}
			editorClient.portletObjectsTableState.setSelectedRowIndex(newpos);
			break;
		default:
			super.executeActions(request, response);
			break;
		}
		// Returns true whatever the action, including ids passed to the base class.
		return true;
	}

	protected boolean updatePage()
	{
		ObjectCommentsPage page = new ObjectCommentsPage(this);
		if( !super.updatePage(page) )
			return false;

		message = "";
		messageType = 3;

		// Get the index of the currently focused control.
		// When it is 1 only the selected object group is shown.
		int focusedControl = editorClient.portletObjectsExplorerState.getFocusedControl();

		// Get which object/group the user is currently editing
		page.groupIndex   = editorClient.portletObjectGroupsTableState.getSelectedRowIndex();

		if( focusedControl == 1 )
			page.objectIndex = -1;
		else
			page.objectIndex   = editorClient.portletObjectsTableState.getSelectedRowIndex();

		PortletConfigEdits edits = ((PortletConfigEditor)editorClient.getApplication()).getEdits();

		// -1 indicates no group has been selected
		if( page.groupIndex != -1 )
		{
			// -1 indicates no object is selected, but the object group is
			if( page.objectIndex == -1 )
			{
				PortletEditorConfiguration.ObjectGroup objectGroup = (PortletEditorConfiguration.ObjectGroup)edits.editorConfig.getObjectGroups().get(page.groupIndex);
				page.name		 = objectGroup.getName();
				page.comments    = objectGroup.getComments();
				page.imageFilename = "icon_category.gif";
			}
			else
			{
				PortletEditorConfiguration.PortletObject object = edits.editorConfig.getPortletObject(page.groupIndex, page.objectIndex);
				page.name		 = object.getName();
				page.comments    = object.getComments();
				page.category    = object.getDirectoryCategory();
				// The object's directory category is used as an index into sRowTypeImages, so it
				// must be inside that array.
				page.imageFilename = PortletObjectTableControl.sRowTypeImages[object.getDirectoryCategory()];
			}
		}

		page.amEditing = ((PortletConfigEditor)editorClient.getApplication()).amEditing();

		// The built page is stored in the inherited page field only after the base setup above has
		// succeeded.
		this.page = page;
		return true;
	}

    /**
     * Builds a client only for GET requests with a "pkgcid" parameter, which names the
     * PortletEditorConfigurationClient to attach to. A missing pkgcid or any other method returns
     * null.
     */
    protected static class ObjectCommentsClientFactory extends PortalClient.PortalClientFactory {

        public HttpClient createHttpClient( HttpServletRequest request, HttpServletResponse response )
            throws ContentException, DataException, DoesNotExistException, ContentSecurityException
        {
            ObjectCommentsClient client  = null;

            Session session = getSession(request, response);

            String packageCid = getParameter(request, "pkgcid");
            if( packageCid == null )  return null;

            if( request.getMethod().equals("GET") )
            {
                // Get our master client based on package cid
                PortletEditorConfigurationClient editorConfigClient = (PortletEditorConfigurationClient)Client.get( packageCid );
                client = new ObjectCommentsClient( new Application(session), editorConfigClient );
            }

            return client;
        }

        public HttpPage createHttpPage(String message) {
            return new ObjectCommentsPage(message);
        }

    }


}
