/*
 * Serves as the HTTP client base for a portlet configuration editor. It copies request parameters
 * into the editor's PortletConfigEdits and runs numbered actions and table actions (`taid`)
 * against the editor. It then fills a PortletEditorConfigurationPage and rebuilds the group,
 * object and explorer controls from the edits. The table and explorer state objects live on the
 * client and carry selections between requests. The controls exist only after
 * initializePortletObjects, so it must run before updatePage or executeXMLActions. Messages set
 * while running actions stay until updatePage has passed them to the superclass, and are then
 * cleared.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.PortletConfigEditor;
import com.lansadex.content.app.PortletConfigEdits;
import com.lansadex.content.app.PortletEditorConfiguration;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.directory.DirectoryCategory;
import com.lansadex.content.client.http.EditorClient;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.jscomponents.ExplorerState;
import com.lansadex.content.jscomponents.JSControlsClient;
import com.lansadex.content.jscomponents.TableControlState;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  This is the abstract superclass of clients that implement a Portlet Configuration editor.
 */
public abstract class PortletEditorConfigurationClient extends EditorClient implements JSControlsClient {
	public PortletEditorConfigurationClient(PortletConfigEditor editor) {
		super(editor);
	}

	protected abstract static class PortletEditorConfigurationClientFactory extends PortalClient.PortalClientFactory {
		
	}
		

	// Components
	protected PortletObjectGroupTableControl portletObjectGroupsTree;
	/**
	 * Selection state for the group table. The explorer state below is built from this object and
	 * the object table state, so a selection change made through either field is also seen by the
	 * explorer.
	 */
	protected TableControlState portletObjectGroupsTableState = new TableControlState();
	protected PortletObjectTableControl portletObjectsTable;
	protected TableControlState portletObjectsTableState = new TableControlState();
	protected PortletObjectsExplorerControl portletObjectsExplorer;
	/**
	 * This initializer reads the two state fields declared above it. Java runs field initializers
	 * in textual order, so moving this line above them would hand null to the explorer state.
	 */
	protected ExplorerState portletObjectsExplorerState = new ExplorerState(portletObjectGroupsTableState, portletObjectsTableState);
	protected PortletObjectsToolbar portletObjectsToolbar;

	/**
	 * Builds the controls for the current request and response. The explorer is created last
	 * because it takes the tree, the table and the toolbar's control as arguments. Both table
	 * states get a batch size of zero.
	 */
	public void initializePortletObjects(HttpServletRequest request, HttpServletResponse response) {
		portletObjectsTable = new PortletObjectTableControl(this, request, response);
		portletObjectGroupsTree = new PortletObjectGroupTableControl(this, request, response);
		portletObjectsToolbar = new PortletObjectsToolbar(this, request, response);
		portletObjectsExplorer = new PortletObjectsExplorerControl(this, request, response, portletObjectGroupsTree, portletObjectsTable, portletObjectsToolbar.getToolbar());
		portletObjectsTableState.setBatchSize(0);
		portletObjectGroupsTableState.setBatchSize(0);
	}

	
    /**
     * Only read in updatePage, which copies it to the page and then resets it to false, so a true
     * value applies to a single render.
     */
    protected boolean enableUnlock = false;
	
    // updates the internal state according to the input parameters
    protected boolean updateState(HttpServletRequest request, HttpServletResponse response) 
	{
		// When the superclass rejects the request, no edits are read.
		if (!super.updateState(request, response)) return false;

		// When the editor is not editing, the request is accepted but the edits stay unchanged.
		if (!editor.amEditing()) return true;

		PortletConfigEdits edits = ((PortletConfigEditor)editor).getEdits();
		
		// An absent parameter leaves the flag as it was. Any present value other than "true" in
		// any letter case turns it off.
		String allowCommCust = PortalClient.getStringParameter(request, "allowCommCust");
		if (allowCommCust != null) {
			edits.enableCommunityConfig = allowCommCust.equalsIgnoreCase("true");
		}
        
		String commCustComments = PortalClient.getStringParameter(request, "commCustComments");
		if (commCustComments != null) {
			edits.editorConfig.setCommunityCustomizationComments( commCustComments );
		}
		
		String comments = PortalClient.getStringParameter(request, "comments");
		// An index of -1 means the parameter is missing. Comments are applied only when both the
		// text and a group index arrive. For example, commentsGroupIndex=2 with no
		// commentsObjectIndex sets the comments of group 2, while adding commentsObjectIndex=0
		// sets them on object 0 of that group instead.
		int groupIndex = HttpClient.getIntParameter(request, "commentsGroupIndex", -1);
        
		if (comments != null && groupIndex != -1) {
			int objectIndex = HttpClient.getIntParameter(request, "commentsObjectIndex", -1);
            
		    if (objectIndex == -1) {
		        PortletEditorConfiguration.ObjectGroup objectGroup =
					(PortletEditorConfiguration.ObjectGroup) edits.editorConfig.getObjectGroups().get(groupIndex);
		        objectGroup.setComments(comments);
		    } else {
		        PortletEditorConfiguration.PortletObject portletObject =
					edits.editorConfig.getPortletObject(groupIndex, objectIndex);
		        portletObject.setComments(comments);
		    }
		}

		((PortletConfigEditor)editor).updateEdits(edits);
        
		return true;
	}

	
	/**
     * Executes the specified actions. It first decodes the actionId, then it
     * performs the action. If a content exception is thrown, it
     * translates the error message into a friendly message and sets it into
     * the message variable. This message will appear in ui when page will be
     * rendered.
     */
    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
        try {
            int action = HttpClient.getActionId(request);
			// Every action that takes a folder or item reads its id string from `param0`, turns it
			// into a unique id through the site, and casts the result. The id must therefore name
			// an object of the expected type.
			Site site = session.getSite();
			Folder folder;
			String fid;
			switch (action) {
            case ACTION_SET_ITEM:
				String startPageId = request.getParameter("param0");
				Publishable startPageItem = (Publishable)site.getUniqueObject(site.makeUniqueId(startPageId));
				
				// A non-publishable item is refused with a type-1 message and is never set.
				if (!startPageItem.isPublishable()) {
					message = StringResource.get("ContentGadgetChoosePublishableStartPage", startPageItem.getName());
					messageType = 1;
				} else {
				
					if (startPageItem instanceof ContentItem) {
						ContentType type = (ContentType)((ContentItem)startPageItem).getType();
					
						if (type.isSystemType()) {
							String typeName = type.getName();
							String itemName = startPageItem.getName();
							
							// A system File type only records a type-2 message and still goes on
							// to the checks below. A system Image type records a type-1 message
							// and leaves the switch.
							if (typeName.equals("File")) {
								message = StringResource.get("ContentGadgetStartPageFileTypeWarning", itemName);
								messageType = 2;
							} else if (typeName.equals("Image")) {
								// images cannot be used as the start page
								message = StringResource.get("ContentGadgetStartPageImageTypeError", itemName);
								messageType = 1;
								break;
							}
						}
					}
					
					// don't allow association of start page with a different portlet
					PortletConfig portletConfig = startPageItem.getPortletConfig();
					// A start page already tied to the configuration of another portlet id is
					// refused. This message replaces any File warning set above.
					if (portletConfig != null && !portletConfig.getPortletId().equals(((PortletConfigEditor)editor).getPortletId())) {
						Object [] params = { startPageItem.getName(), portletConfig.getPortletName() };
						message = StringResource.get("ContentGadgetStartPageAlreadyInGadget", params);
						messageType = 1;
						break;
					}
					
					((PortletConfigEditor)editor).setItem(startPageItem);
				}
                    
                break;

            case ACTION_SET_FOLDER:
				String portletFolderId = request.getParameter("param0");
				folder = (Folder)site.getUniqueObject(site.makeUniqueId(portletFolderId));
                setPortletFolder(folder);
                break;

			// Repopulating changes the group list, so both selections are reset to -1 rather than
			// left pointing at rows that may no longer match.
			case ACTION_AUTO_POPULATE:
				((PortletConfigEditor)editor).populatePortletObjects();
				// clear the group and object selections
				portletObjectGroupsTableState.setSelectedRowIndex(-1);
				portletObjectsTableState.setSelectedRowIndex(-1);
				break;
				
			case ACTION_CLEAR_FOLDER: {
				PortletConfigEdits edits = ((PortletConfigEditor)editor).getEdits();
				edits.folder = null;
				((PortletConfigEditor)editor).updateEdits(edits);
				break;
			}
				
			case ACTION_UNLOCK:
				((PortletConfigEditor)editor).unlock();
				break;

			case ACTION_SET_SECURITY_FOLDER:
				fid = request.getParameter("param0");
				folder = (Folder)site.getUniqueObject(site.makeUniqueId(fid));
				((PortletConfigEditor)editor).setSecurityFolder(folder);
				break;

			case ACTION_CLEAR_SECURITY_FOLDER:
				((PortletConfigEditor)editor).setSecurityFolder(null);
				break;
				
			case ACTION_SET_WORKFLOW_FOLDER:
				fid = request.getParameter("param0");
				folder = (Folder)site.getUniqueObject(site.makeUniqueId(fid));
				((PortletConfigEditor)editor).setWorkflowFolder(folder);
				break;

			case ACTION_CLEAR_WORKFLOW_FOLDER:
				((PortletConfigEditor)editor).setWorkflowFolder(null);
				break;
				
			// Action id 500 routes to the table actions, which pick their operation from the
			// separate `taid` parameter.
			case 500:
				executeTableActions(request, response, session);
				break;

			default:
				super.executeActions(request, response);
            }
        } catch (ContentException e) {
            // A ContentException with a user message shows that message as it is. Otherwise the
            // stack trace is printed and a general failure string is shown. Both paths use message
            // type 1.
            if (e.hasUserMessage()) message = e.getMessage();
            else {
                e.printStackTrace();
                message = StringResource.get("HttpClientGeneralFailure");
            }
            messageType = 1;
        }
        // Returns true even after a failure, because errors reach the user through message and
        // messageType rather than through the return value.
        return true;
    }

	
	/**
	 * Executes the table actions and returns the update XML for the named table control.
	 * @param objectName the object name of the table control to update
	 */
	public String executeXMLActions(HttpServletRequest request, HttpServletResponse response, String objectName) throws DataException {
		// The table action runs first, so the XML returned below already reflects its change.
		executeTableActions(request, response, session);
		
		PortletConfigEdits edits = ((PortletConfigEditor)editor).getEdits();
		// Only the group table name selects the group tree. Any other name refreshes the object
		// table.
		if (objectName.equals(PortletObjectGroupTableControl.TABLE_OBJECT_NAME)) {
			portletObjectGroupsTree.initialize(edits.editorConfig.getObjectGroups(), portletObjectGroupsTableState);
			return portletObjectGroupsTree.getUpdateXML();
		}
		else {
			List portletObjects = null;
			int selGroupIndex = portletObjectGroupsTableState.getSelectedRowIndex();
			// With no selected group (-1), the object table is initialized with a null list.
			if (selGroupIndex != -1) {
				portletObjects = ((PortletEditorConfiguration.ObjectGroup) edits.editorConfig.getObjectGroups().get(selGroupIndex)).getPortletObjects();
			}
			portletObjectsTable.initialize(portletObjects, portletObjectsTableState);
			return portletObjectsTable.getUpdateXML();
		}
	}

	
	/**
	 * Table action codes, sent as `taid`. The group table control builds its edit request from
	 * EDIT_GROUP_NAME.
	 */
	public static class TableActions {
		public static final int NEW_GROUP = 150;
		public static final int NEW_OBJECT = 151;
		public static final int SELECT_GROUP = 152;
		public static final int DESELECT_GROUP = 153;
		public static final int EDIT_GROUP_NAME = 154;
		public static final int REMOVE_GROUP = 155;
		public static final int SET_INLINE_EDIT = 156;
	}
	
	/**
	 * Dispatches on `taid`. A code not listed below falls through the switch and changes nothing.
	 */
	public void executeTableActions(HttpServletRequest request, HttpServletResponse response, Session session) throws DataException {
		int taid = PortalClient.getIntParameter(request, "taid");
		PortletConfigEditor portletEditor = (PortletConfigEditor)editor;
		switch (taid) {

		case TableActions.NEW_GROUP: {
			portletEditor.createNewObjectGroup();
			break;
		}

		case TableActions.NEW_OBJECT: {
			int groupIndex = PortalClient.getIntParameter(request, "groupIndex");
			String objectIds = PortalClient.getParameter(request, "objectIds");
			portletEditor.addPortletObjects(groupIndex, objectIds);			
			break;
		}

		case TableActions.SELECT_GROUP: {
			int groupIndex = PortalClient.getIntParameter(request, "groupIndex");
			// Picking a group resets the object selection to -1, because object indices belong to
			// the previous group. Focus moves to control 1.
			portletObjectGroupsTableState.setSelectedRowIndex(groupIndex);
			portletObjectsTableState.setSelectedRowIndex(-1);
			portletObjectsExplorerState.setFocusedControl(1);
			break;
		}

		case TableActions.DESELECT_GROUP: {
			break;
		}

		case TableActions.EDIT_GROUP_NAME: {
			int groupIndex = PortalClient.getIntParameter(request, "groupIndex");
			String groupName = PortalClient.getStringParameter(request, "groupName");
			portletEditor.setObjectGroupName(groupIndex, groupName);
			break;
		}

		case TableActions.REMOVE_GROUP: {
			int groupIndex = PortalClient.getIntParameter(request, "groupIndex");
			portletEditor.removeObjectGroup(groupIndex);
			// clear the group and object selections
			portletObjectGroupsTableState.setSelectedRowIndex(-1);
			portletObjectsTableState.setSelectedRowIndex(-1);
			break;
		}
			
		case TableActions.SET_INLINE_EDIT: {
			// The group comes from the stored group selection, not from the request, so
			// SET_INLINE_EDIT assumes a group is already selected. The object row is then selected
			// and focus moves to control 2.
			int groupIndex = portletObjectGroupsTableState.getSelectedRowIndex();
			int objectIndex = PortalClient.getIntParameter(request, "objectIndex");
			boolean editInline = PortalClient.getBooleanParameter(request, "editInline");
			portletEditor.setInlineEditing(groupIndex, objectIndex, editInline);
			portletObjectsTableState.setSelectedRowIndex(objectIndex);
			portletObjectsExplorerState.setFocusedControl(2);
			break;
		}
			
		}
	}

		
	// updates the page data with the current client state
	protected boolean updatePage(PortletEditorConfigurationPage page) 
	{ 
		// checkEditMode is called only when the client is not closing, not editing, and holds no
		// pending message. It runs before the superclass builds its page data.
		if ( !isClosing && !editor.amEditing() && message.equals("") ) checkEditMode();
		if (!super.updatePage(page)) return false;
		// Cleared after the superclass has run, so a message is carried into one page only.
		// messageType is reset to 3.
		message = "";
		messageType = 3;

		page.portletId = ((PortletConfigEditor)editor).getPortletId();
		PortletConfigEdits edits = ((PortletConfigEditor)editor).getEdits();
		
		if (edits.folder != null) {
			try {
				// A DataException here leaves the page's folder fields at their empty defaults. If
				// it is thrown part way, the fields already set stay filled.
				page.portletFolderPath = edits.folder.getPath("\\");
				page.portletFolderName = edits.folder.getName();
				page.portletFolderId = edits.folder.getUniqueId().uniqueString();
			}
			catch (DataException e) {
				// ignore and leave folder information as blank
			}
		}
		
		if (edits.item != null) {
			// The name is read outside the try block. The id and category share the try, so a
			// failure on the id also leaves the category at -1.
			page.portletItemName = edits.item.getName("");
			try {
				page.portletItemId = edits.item.getUniqueId().uniqueString();
                page.portletItemCategory = DirectoryCategory.getCategory(edits.item);
			}
			catch(DataException ex) {}
		}
		
		Folder securityFolder = edits.editorConfig.getSecurityFolder();
		if (securityFolder != null) {
			try {
				page.securityFolderName = securityFolder.getName();
				page.securityFolderId = securityFolder.getUniqueId().uniqueString();
			}
			catch(DataException ex) {}
		}

		Folder workflowFolder = edits.editorConfig.getWorkflowFolder();
		if (workflowFolder != null) {
			try {
				page.workflowFolderName = workflowFolder.getName();
				page.workflowFolderId = workflowFolder.getUniqueId().uniqueString();
			}
			catch(DataException ex) {}
		}	
		
		page.allowsCommunityCustomization = edits.enableCommunityConfig;

		page.communityCustomizationComments = edits.editorConfig.getCommunityCustomizationComments();
		
		try {
			List portletObjects = null;
			// The objects table shows the selected group's objects, or a null list when no group
			// is selected. Both tables are initialized before the explorer that contains them. A
			// DataException leaves the explorer HTML null on the page.
			int selGroupIndex = portletObjectGroupsTableState.getSelectedRowIndex();
			if (selGroupIndex != -1) {
				portletObjects = ((PortletEditorConfiguration.ObjectGroup) edits.editorConfig.getObjectGroups().get(selGroupIndex)).getPortletObjects();
			}
			
			portletObjectsTable.initialize(portletObjects, portletObjectsTableState);
			portletObjectGroupsTree.initialize(edits.editorConfig.getObjectGroups(), portletObjectGroupsTableState);
			portletObjectsExplorer.initialize(portletObjectsExplorerState);
			page.portletObjectsExplorerHTML = portletObjectsExplorer.getInitHTML();
		} catch (DataException e) {			
		}
		
		page.enableUnlock = enableUnlock;
		// One-shot flag: reset after copying, so the unlock option appears on this page only.
		enableUnlock = false;
		return true;
	}

	protected abstract void checkEditMode();

	/**
	 * Reports a change when no folder was set or the ids differ. For example, with no current
	 * folder any given folder counts as a change and sets the `changed` flag. The edits are
	 * written back in both cases.
	 */
	protected boolean setPortletFolder(Folder folder) throws DataException {
		PortletConfigEdits edits = ((PortletConfigEditor)editor).getEdits();
		boolean hasChanged = edits.folder == null || !edits.folder.equalIds(folder);
		if( hasChanged ) {
			changed = true;
			edits.folder = folder;
		}
		((PortletConfigEditor)editor).updateEdits(edits);
		return hasChanged;
	}
	
	/**
	 * Action ids read by executeActions through HttpClient.getActionId. Table actions use the
	 * literal 500 instead.
	 */
	public static final int ACTION_SET_ITEM = 100;
	public static final int ACTION_SET_FOLDER = 103;
	public static final int ACTION_AUTO_POPULATE = 104;
	public static final int ACTION_CLEAR_FOLDER = 105;
	public static final int ACTION_UNLOCK = 106;
	public static final int ACTION_SET_SECURITY_FOLDER = 107;
	public static final int ACTION_CLEAR_SECURITY_FOLDER = 108;
	public static final int ACTION_SET_WORKFLOW_FOLDER = 109;
	public static final int ACTION_CLEAR_WORKFLOW_FOLDER = 110;

}
