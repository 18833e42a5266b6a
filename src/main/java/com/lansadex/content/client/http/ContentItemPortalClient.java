/*
 * Runs the portal editing session for one content item and turns each browser request into edits,
 * actions and a rendered page. A nested factory builds the client from request parameters. The
 * client overrides three hooks of its base class: updateState copies form fields into a cloned
 * edits object, executeActions runs the numbered action, and updatePage fills a
 * ContentItemPortalPage. All item work goes to the ContentItemPortalEditor held in the inherited
 * editor field. Several fields are one-shot values that actions set and updatePage hands to the
 * page and then clears. A new item opened from another editor remembers that client and links
 * itself into the creator's property when first saved.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.app.ValueException;
import com.lansadex.content.client.Client;
import com.lansadex.content.client.http.gadget.MRUGadget;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.VersionEvent;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataEditRevokedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataMissingRequiredPropertiesException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.external.WorkflowServer;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.BadDestinationException;
import com.lansadex.content.publish.MissingDestinationException;
import com.lansadex.content.publish.MissingTemplateException;
import com.lansadex.content.publish.PublishingException;
import com.lansadex.content.publish.base.PublishingIndexer;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentItemPortalClient extends EditorClient implements ContentItemEditorClient
{
	private static final Log log = LogFactory.getLog(ContentItemPortalClient.class);

	/**
	 * Builds UI items for properties, versions and events. The factory creates it, and
	 * updateState, executeActions and updatePage all read it, so those methods expect it to be
	 * set.
	 */
	CIEditorUiHelper uiHelper = null;

	/**
	 * Set after an unlock or a submit so the next updatePage asks the editor again whether the
	 * item can be edited; updatePage clears it.
	 */
	boolean recheckEditMode = false;

	/**
	 * Preview address produced by a preview or cancel-and-preview action. updatePage copies it to
	 * the page, using an empty string for null, and then nulls it, so it reaches only the next
	 * page.
	 */
	String previewUrl;

	boolean isSimpleContributor = false;
	
	/**
	 * Position of the property named by ACTION_VALIDATE_LINKS; -1 means none. updateState resets
	 * it to -1 on each edit submission.
	 */
	int validatePos = -1;
	/**
	 * Set by the factory only for a new item opened from another editor. The three fields hold the
	 * creator client's id, the property position in it, and, for collections, the insert offset.
	 * doSaveItem reads them, and setContentItem clears them.
	 */
	protected String collectionClientId;
	protected String collectionPosition;
	protected String collectionItemOffset;
	/**
	 * Set by checkEditMode when the not-editing reason is 10. updatePage passes it to the page
	 * once and then clears it.
	 */
	boolean enableUnlock = false;
	/**
	 * Assigned by the factory. When it is not null, doSubmit uses it to build the editor and
	 * preview links it passes to a new workflow.
	 */
	PortalGateway portalGateway = null;
	
	/**
	 * One-shot request for the page to reload the window that opened this editor. Checkout,
	 * check-in, saving changes and cancelling a checkout set it; updatePage copies it to the page
	 * and then clears it.
	 */
	boolean doOpenerReload = false;
	/**
	 * Read from the waid parameter on each edit submission. updatePage hands it to the page once,
	 * and a save-type action that fails resets it to -1.
	 */
	int workflowActionId = -1;
	/**
	 * Records that an opener reload was requested at some point during this client's life.
	 * updatePage only ORs doOpenerReload into it.
	 */
	boolean hasOpenerReloadOccurred = false;

	/**
	 * Single factory instance handed to PortalClient.getHttpPage; its createHttpClient and
	 * createHttpPage methods build this client and its page.
	 */
	private static final ContentItemPortalClientFactory factory = new ContentItemPortalClientFactory();
	
	/**
	 * Version whose events the page lists. ACTION_CHANGE_EVENTS_VERSION chooses it; when it is
	 * null, updatePage defaults it to the active version number, or to "1" if that lookup fails.
	 */
	String eventsVersionNum;

	/**
	 * Values of the ct request parameter that name the submitted form section. updateState reads
	 * fields only for PROPERTIES, NOTES and ASSIGN_PUBLISHING_NAME; any other value still commits
	 * an unchanged copy of the edits.
	 */
	public static final String PROPERTIES = "pr";
	public static final String NOTES = "nt";
	public static final String SHOW_HISTORY = "sh";
	public static final String SCHEDULE_PUBLISHING = "sp";
	public static final String ASSIGN_PUBLISHING_NAME = "pn";
	public static final String PUBLISH_TO_DIRECTORY = "pd";

    /**
     * Action ids read through HttpClient.getActionId and dispatched in executeActions. An id that
     * is not handled there and lies outside the property-action range goes to the superclass.
     */
    public static final int ACTION_SAVE = 100;
    public static final int ACTION_CANCEL = 101;
    public static final int ACTION_SAVE_AND_CLOSE = 102;
    public static final int ACTION_PREVIEW = 103;
    public static final int ACTION_PUBLISH = 104;
    public static final int ACTION_CANCEL_PREVIEW_AND_CLOSE = 119;

    public static final int ACTION_ARCHIVE = 122;
    public static final int ACTION_REVERT = 123;
    public static final int ACTION_BROWSE = 126;

    public static final int ACTION_VALIDATE_LINKS = 127;
    public static final int ACTION_CHANGE_CONTENT_ITEM = 128;
    public static final int ACTION_UNLOCK = 129;
    public static final int ACTION_CANCEL_AND_PREVIEW = 130;

    public static final int ACTION_CHECKOUT = 131;
    public static final int ACTION_CHECKIN = 132;
    public static final int ACTION_CANCEL_CHECKOUT = 133;
    public static final int ACTION_SUBMIT = 134;
    public static final int ACTION_UNCHECKOUT_AND_CLOSE = 135;
    public static final int ACTION_CHANGE_OWNER = 136;
    public static final int ACTION_REMOVE_SEARCH_INDEX = 137;

    public static final int ACTION_EXPIRE = 138;
    public static final int ACTION_UNEXPIRE = 139;

    public static final int ACTION_RESTORE_VERSION = 140;
    public static final int ACTION_DELETE_VERSION = 141;
    public static final int ACTION_CHANGE_EVENTS_VERSION = 142;

    public static final int ACTION_UPDATE_WORKFLOW_DATA = 151;

	/**
	 * Property-level actions. isPropertyAction treats the closed range 200 to 213 as property
	 * actions, so a new id here must stay inside that range or the test must change with it.
	 */
	public static final int ACTION_COLLECTION_INSERT_ITEMS = 200;
	public static final int ACTION_COLLECTION_TOGGLE_ITEM = 201;
	public static final int ACTION_COLLECTION_REMOVE_ITEM = 202;
	public static final int ACTION_COLLECTION_ITEM_UP = 203;
	public static final int ACTION_COLLECTION_ITEM_DOWN = 204;
	public static final int ACTION_COLLECTION_REMOVE_CHECKED = 205;
	public static final int ACTION_COLLECTION_EXPAND_ALL = 206;
	public static final int ACTION_COLLECTION_COLLAPSE_ALL = 207;
	public static final int ACTION_SET_ITEM_REF = 208;
	public static final int ACTION_CLEAR_ITEM_REF = 209;
	public static final int ACTION_TOGGLE_ITEM_REF = 210;
	public static final int ACTION_COLLECTION_ITEM_TOP = 211;
	public static final int ACTION_COLLECTION_ITEM_BOTTOM = 212;
	public static final int ACTION_GET_IMAGE_SIZE = 213;

	/**
	 * Fixed request positions for fields outside the type's property list. For example,
	 * NOTES_POSITION makes the notes textbox name ptext103 through getStringPropertyName.
	 */
	public static final int DUEDATE_POSITION = 102;
	public static final int NOTES_POSITION = 103;
	public static final int NOTES_MAXLENGTH = 512;

	public static final int APPROVE_REJECT_DATE_POSITION = 104;


	/**
	 * Opens an editor for a new, unsaved item of the given type inside the given folder.
	 */
	private ContentItemPortalClient(Session session, Folder container, 
		ContentType type) throws DataException, ContentSecurityException
	{
		this(new ContentItemPortalEditor(session, container, type));
	}

	/**
	 * Opens an existing item. When checkout is true, doOpenerReload is set so the first page
	 * rendered reloads the opener.
	 */
	private ContentItemPortalClient(Session session, ContentItem item, 
		boolean checkout) throws DataException, ContentSecurityException
	{
		this(new ContentItemPortalEditor(session, item, checkout));
		if (checkout) {
			doOpenerReload = true;
		}
	}
	
	/**
	 * Opens the given version of an existing item.
	 */
	private ContentItemPortalClient(Session session, ContentItem item, 
		Version.Number versionNumber) throws DataException, ContentSecurityException
	{
		this(new ContentItemPortalEditor(session, item, versionNumber));
	}

	/**
	 * Every constructor and the factory's editor-based creation end here. The base class receives
	 * the editor that later code reads through the editor field, and then init clears the per-item
	 * state.
	 */
	ContentItemPortalClient(ContentItemPortalEditor contentItemEditor)
	{
		super(contentItemEditor);
		init();
	}

	/**
	 * Clears the preview address and the chosen events version, so the first render lists the
	 * active version's events.
	 */
	private void init()
	{
		previewUrl = null;
		eventsVersionNum = null;
	}

    /**
     * Static entry for the item page. It delegates to PortalClient.getHttpPage with the shared
     * factory and casts the page that comes back.
     */
    public static ContentItemPortalPage getContentItemPortalPage(HttpServletRequest request,
    	HttpServletResponse response)
    {
    	return (ContentItemPortalPage)PortalClient.getHttpPage(factory, request, response);
    }

    /**
     * Switches this client to another item id for ACTION_CHANGE_CONTENT_ITEM. It rechecks whether
     * the item can be edited and reinitialises the base editor variables. It also drops the
     * creator-link fields, so a later save cannot insert the newly loaded item into an earlier
     * creator's property.
     */
    void setContentItem(String itemId) throws DataException
    {
   		((ContentItemPortalEditor)editor).setContentItem(itemId);
		checkEditMode();
		initEditorVars();

		collectionClientId = null;
		collectionItemOffset = null;
		collectionPosition = null;
	}
	
	// We may have been called with params like this:
	// bciid=wrxfnn04p6vsfjg0&ctid=wrx4cz04p6vsf0c1&irid=wrxjlb04p6vsf8lo&irp=2
	// to open up editing on a section header item
    void setItemReferenceProperty(String itemId, String propertyPostion) throws DataException
    {
    	// Acts only when both values are non-empty. The position string is parsed as a property
    	// index, so a non-numeric value makes Integer.parseInt throw NumberFormatException.
    	if (itemId != null && itemId.length() > 0 && propertyPostion != null && propertyPostion.length() > 0) {
    		((ContentItemPortalEditor)editor).setItemRef(
    			Integer.parseInt(propertyPostion), itemId);
    	}
	}

    /**
     * Builds a date edit from the date and time fields at a position. A missing or empty date
     * gives null whatever the time says. A present date with a missing time uses selection 0; for
     * example, pdate3 set and no ptime3 gives a DateProperty with time 0.
     */
    public static ContentItemEdits.DateProperty getDateProperty(HttpServletRequest request, int position) {
        ContentItemEdits.DateProperty dateProp = null;
        // pdate{0} is the date textbox, ptime{0} the time dropdown
        String dateStr = request.getParameter("pdate" + position);

        if (dateStr != null && !dateStr.equals("")) {
            int timeSelection = HttpClient.getIntParameter(request, "ptime" + position, 0);
            dateProp = new ContentItemEdits.DateProperty(dateStr,timeSelection);
            return dateProp;
        }
		
        return null;
    }
    
    /**
     * Unlike getDateProperty, this returns null when the ptime field is missing, because -1 is the
     * default sentinel. Any real selection, including 0, produces a TimePickerProperty.
     */
    public static ContentItemEdits.DateProperty.TimePickerProperty getTimePickerProperty(HttpServletRequest request, int position) {
        ContentItemEdits.DateProperty.TimePickerProperty timeProp = null;
        int timeSelection = HttpClient.getIntParameter(request, "ptime" + position, -1);
        if (timeSelection == -1) {
            return null;
        }
        timeProp = new ContentItemEdits.DateProperty.TimePickerProperty(timeSelection);
		
        return timeProp;
    }    

    /**
     * Request parameter name for a text-like property; position 4 gives ptext4.
     * updateEditsProperty and the notes field both depend on this naming.
     */
    public static String getStringPropertyName(int position)
    {
    	return "ptext" + position;
    }

    public static String getStringProperty(HttpServletRequest request, int position)
    {
    	return PortalClient.getStringParameter(request, getStringPropertyName(position));
    }
    
	/**
	 * Sets the user message when the editor is not editing and does nothing while it is. Reasons
	 * 0, 1, 2 and 10 all end with the editor's own not-editing message, and 10 also enables
	 * unlocking. Any other reason uses the generic ContentItemNotEditing string and returns early.
	 */
	public void checkEditMode()
	{
		if (!editor.amEditing())
		{
			message = "";
			messageType = 3;

			switch (editor.getNotEditingReason())
			{
				case 0 :
				case 1 :
				case 2 :
				{
					break;
				}
				case 10 :
				{
					// allow user to unlock item
					enableUnlock = true;
					break;
				}
				default :
				{
					message = StringResource.get("ContentItemNotEditing");
					return;
				}
			}
			
			message = editor.getNotEditingMessage();
		}
	}

	/**
	 * Copies the submitted form into the editor's edits. It runs only when the base update
	 * succeeds, the client was editing before this request, a section code ct is present, and the
	 * editor still edits; otherwise it returns true and touches nothing. The edits are cloned so
	 * that the old values stay available for properties that are not on the form.
	 */
	protected boolean updateState(HttpServletRequest request, 
		HttpServletResponse response)
	{
		if (!super.updateState(request, response)) {
			return false;
		}
		ContentItemPortalEditor ciEditor = (ContentItemPortalEditor)editor;
		String ct = request.getParameter("ct");

		if (wasEditing && ct != null && !ct.equals("") && ciEditor.amEditing()) {
		    ContentItemEdits oldEdits = ciEditor.getEdits();
		    ContentItemEdits edits = (ContentItemEdits) oldEdits.clone();
			// A new submission cancels any earlier link-validation request.
			validatePos = -1;

			if (ct.equals(PROPERTIES))
			{
				// Drops the missing-required list from an earlier failed save, so the page stops
				// flagging those properties unless the next save reports them again.
				uiHelper.missingRequiredList = null;

				edits.name = PortalClient.getStringParameter(request, "itemname");
				
				// Offset 0 means that property i is read from request position i.
				updateEditsProperties(request, (ContentItemPortalEditor) editor, edits, oldEdits, 0);
			}
			else if (ct.equals(NOTES)) {
				edits.itemNotes = PortalClient.getStringParameter(request, getStringPropertyName(NOTES_POSITION));
			}
			else if (ct.equals(ASSIGN_PUBLISHING_NAME))
			{
				edits.target = PortalClient.getStringParameter(request, "target");
				// Strip leading/trailing whitespace from the target.
				if (edits.target != null) {
					edits.target = edits.target.trim();
				}	
                edits.indexLanguage = PortalClient.getStringParameter(request, "indexLang");
				// The publish-outside-workflow checkbox is read only when workflow is enabled and
				// the item has a workflow definition; otherwise the cloned value stays.
				if (WorkflowServer.isWorkflowEnabled() &&
					((ContentItemPortalEditor)editor).hasWorkflowDefinition()) {
					edits.itemAllowsPublishNotInWorkflow =  HttpClient.getBooleanParameter(request, "wfp", false);
				}
			}

			((ContentItemPortalEditor)editor).updateEdits(edits);
			
			// changed is replaced by the form's own report on each submission, so a later save
			// decides from what the browser sent.
			changed = HttpClient.getBooleanParameter(request, "changed");

			// A missing waid gives -1. updatePage forwards this value to the page once.
			workflowActionId = HttpClient.getIntParameter(
				request, "waid", -1);
		}

		return true;
	}

	/**
	 * Rebuilds the property list in the editor's property order, pairing index i of the type's
	 * properties with index i of oldEdits.propertyList. Both must have at least getPropertyCount()
	 * entries. The request position is i + positionOffset, so with offset 10 the third property (i
	 * = 2) reads fields such as ptext12.
	 */
	public static void updateEditsProperties(
		HttpServletRequest request, ContentItemPortalEditor editor,
		ContentItemEdits edits,
		ContentItemEdits oldEdits,
		int positionOffset)
	{
		int count = editor.getPropertyCount();
		edits.propertyList = new ArrayList(count);

		Iterator propertyTypes = editor.getProperties().iterator();
		for (int i = 0; i < count; i++)
		{
			// The request position of a property is its index shifted by positionOffset.
			int position = i + positionOffset;

			ContentItemPortalEditor.Property prop = (ContentItemPortalEditor.Property)
				propertyTypes.next();
			Object type = prop.type;

			ContentItemEdits.Property editsProp =
				updateEditsProperty(request, type, position, (ContentItemEdits.Property) oldEdits.propertyList.get(i));

			edits.propertyList.add(editsProp);
		}
	}

	/**
	 * Converts one property's form fields into an edits property by its type key. Text, number and
	 * boolean types all arrive as the raw ptext string, and dates use pdate and ptime. References
	 * and collections are not form fields and keep the old value. Images and files keep the old
	 * value only when pfile is "true". A SelectionList reads the penum values, and any other type
	 * throws ContentRuntimeException.
	 */
	public static ContentItemEdits.Property updateEditsProperty(HttpServletRequest request, Object type, int position,
		ContentItemEdits.Property oldProperty)
	{
		if (type.equals("type.text.short") ||
			type.equals("type.text.long") ||
            type.equals("type.integer") ||
            type.equals("type.real") ||
            type.equals("type.boolean"))
		{
			String stringProperty = getStringProperty(request, position);
			return new ContentItemEdits.Property(stringProperty);
		}
		else if (type.equals("type.date"))
		{
			return new ContentItemEdits.Property(getDateProperty(request, position));
		}
		else if (type.equals("type.reference"))
		{
			// The reference is not part of the form; keep the old value.
			Object itemRef = oldProperty.value;

			return new ContentItemEdits.Property(itemRef);
		}
		else if (type.equals("type.collection")) {
			// Collections change through property actions rather than the form, so the existing
			// value is carried over.
			Object collection = oldProperty.value;

			return new ContentItemEdits.Property(collection);
		}
		else if (type.equals("type.image")) {
			ContentItemEdits.ImageProperty image = null;

			String pfile = request.getParameter("pfile" + position);
			// Without pfile equal to "true", image stays null and the new edits hold no image for
			// this property.
			if ( pfile != null && pfile.equals("true") ) {
				image =  (ContentItemEdits.ImageProperty) oldProperty.value;
				if (image != null) {
					// An image with newFileUpload set only has the flag cleared, on the shared old
					// object, and img_x and img_y from this submission are not applied to it; the
					// next submission therefore takes the copy branch. Otherwise a copy is made
					// that takes img_x and img_y, with missing values becoming empty strings.
					if ( image.newFileUpload ) {
						image.newFileUpload = false;
					}
					else {
						image = new ContentItemEdits.ImageProperty(image);
						
						java.lang.String width = request.getParameter("img_x" + position);
						java.lang.String height = request.getParameter("img_y" + position);
	
						image.width = ((width == null)?"":width);
						image.height = ((height == null)?"":height);
					}
				}
			}
			return new ContentItemEdits.Property(image);
		}
		else if (type.equals("type.file")) {
			ContentItemEdits.FileProperty file = null;
			String pfile = request.getParameter("pfile" + position);
			// Same rule as images: the old file is kept only when pfile is "true", and otherwise
			// the property becomes null.
			if (pfile != null && pfile.equals("true")) {
				file =  (ContentItemEdits.FileProperty) oldProperty.value;
			}

			return new ContentItemEdits.Property(file);
		}
		else if (type instanceof SelectionList)
		{
			String [] array = request.getParameterValues("penum" + position);
			ArrayList selected = null;

			// Only the first value is tested, and a first value that is missing or empty yields
			// null rather than an empty list. Example: penum5 = [a, b] gives [a, b], while penum5
			// = [""] gives null.
			if (array != null && array[0] != null && !array[0].equals(""))
			{
				selected = new ArrayList(array.length);

				for (int index = 0; index < array.length; index++)
					selected.add(array[index]);
			}
			else
			{
				selected = null;
			}

			return new ContentItemEdits.Property(selected);
		}
		else
		{
			throw new ContentRuntimeException(
				"com.lansadex.content.client.http.ContentItemPortalClient.updateState(HttpServletRequest,HttpServletResponse): " +
				"Unexpected property type key: " + type);
		}
	}

	/**
	 * Returns the editor's preview address, or null without calling preview when the item is not
	 * publishable.
	 */
	String doPreview() throws ContentException
	{
		String previewUrl = null;
		ContentItemPortalEditor itemEditor = (ContentItemPortalEditor)editor;

		if (itemEditor.isPublishable()) {
			previewUrl = itemEditor.preview();
		}

		return previewUrl;
	}

	/**
	 * HTML counterpart of doPreview, with the same null result for items that are not publishable.
	 */
	String doPreviewHtml() throws ContentException
	{
		String previewHtml = null;
		ContentItemPortalEditor itemEditor = (ContentItemPortalEditor)editor;

		if (itemEditor.isPublishable()) {
			previewHtml = itemEditor.previewHtml();
		}

		return previewHtml;
	}
    
    /**
     * Hands the item to workflow. An item already in workflow is approved. Otherwise a workflow is
     * started with editor and preview links routed through the gateway, both null when there is no
     * gateway, and a DataNotFoundException from starting it is ignored. Afterwards the item is
     * checked in with an empty comment and not kept checked out, edit mode is rechecked on the
     * next render, and the client closes.
     */
    private void doSubmit(ContentItemPortalEditor itemEditor, PortalGateway portalGateway) throws DataException, MalformedURLException {

		if (itemEditor.isItemInWorkflow())
		{
			itemEditor.approve();
		}
		else
		{
			try
			{
				String contentItemURL = null;
				String contentItemPreviewURL = null;
				
				if ( portalGateway != null )
				{
					// Relative page addresses carrying the item id. gatewayContentURL may throw
					// MalformedURLException, which this method declares.
					String rawUrl = "ciEditor.jsp?ciid=" + itemEditor.getId();
					contentItemURL = portalGateway.gatewayContentURL(rawUrl);
					rawUrl = "/previewContentItem.jsp?ciid=" + itemEditor.getId();
					contentItemPreviewURL = portalGateway.gatewayContentURL(rawUrl);
				}

	    		itemEditor.startWorkflow(true, null, contentItemURL, contentItemPreviewURL);
			}
			catch (DataNotFoundException dnfe)
			{
				// ignored
			}
		}
		
		recheckEditMode = true;
		itemEditor.checkin("", false);
		close();
	}

	/**
	 * Saves pending edits when the form reported changes or the item is new. For a new item it
	 * then links the item into the editor client that created it and into the type's auto-insert
	 * collection. Returns the editor's item.
	 */
	ContentItem doSaveItem(ContentItemPortalEditor itemEditor) throws ContentException {
		ContentItem newItem = itemEditor.getContentItem();
		ContentType type = (ContentType) newItem.getType();

		// If there were any edits or the item is new, save them.
		if (changed || isNew) {
			// After saving, changed is reset so another save needs new edits; saved is set on the
			// field and the opener is asked to reload.
			itemEditor.saveEdits();
			saved = true;
			changed = false;
			doOpenerReload = true;
		}
		
        ContentItemEditorClient creatorClient = null;
        int creatorListIndex = -1;
		// Put the new item into the property of the editor client that created it.
		if (isNew && collectionClientId != null) {
			try {
				// A DoesNotExistException from the lookup or the calls after it skips the creator
				// link silently; a non-numeric cp or co still throws NumberFormatException.
				creatorClient = (ContentItemEditorClient)Client.get(collectionClientId);
				int colPos = Integer.parseInt(collectionPosition);
				ContentItemEdits.Property creatorProp = creatorClient.getContentItemEditsProperty(colPos);
				// Without co, the new item becomes the value of the creator's reference property.
				// With co, it is inserted into the creator's collection at that offset, and
				// creatorListIndex remembers the property position.
				if (collectionItemOffset == null) {
					ContentItemPortalEditor.setItemRef(session.getSite(), creatorProp, itemEditor.getId());
				}
				else {
					creatorListIndex = colPos;
					ContentItemPortalEditor.insertCollectionItem(session.getSite(), creatorProp,
						Integer.parseInt(collectionItemOffset), itemEditor.getId());
				}
				creatorClient.setContentItemEditsProperty(creatorProp, colPos);
			}
			catch (DoesNotExistException dne) {}
		}
		
		ContentItem insertItem = type.getAutoInsertItem();
		if (insertItem != null) {
			/*
			 * Add the new item to the type's auto-insert collection unless
			 * the creator already inserted it into that collection.
			 */
			StructuredType.Property insertProperty = type.getAutoInsertProperty();
			ContentType insertType = (ContentType)insertItem.getType();
			int insertPropertyIndex = insertType.getPropertyIndex(
				insertProperty.getUUID());
			// Example: the creator inserted the item into property 2 of item X. If the auto-insert
			// item is X and its auto-insert property also has index 2, the condition is false and
			// no second insert happens. If the creator only set a reference, creatorListIndex
			// stays -1 and the insert proceeds.
			if (isNew && 
				(creatorClient == null ||
				insertPropertyIndex != creatorListIndex || 
				!insertItem.getUniqueId().uniqueString().equals(
					creatorClient.getContentItemId(creatorListIndex)))) 
			{
				ContentItemToolbox ciToolbox = session.getSite().getContentItemToolbox();
				try
				{
					ciToolbox.addToContentTypeCollection(newItem);
				}
				catch (DataException e)
				{
					// A failed auto-insert does not fail the save; it only leaves
					// ContentItemIndexError as the message.
					message = StringResource.get("ContentItemIndexError", e.getMessage());
					messageType = 2;
				}
			}
		}
		
		return newItem;
	}
    
	/**
	 * Runs the action named by the request and turns failures into user messages. Every path
	 * returns true except unknown ids, where the superclass result is returned as is. When the
	 * client was editing, confirmEditing runs before any action, and its exceptions go through the
	 * same handlers.
	 */
	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
	{
		int actionId = HttpClient.getActionId(request);

		ContentItemPortalEditor itemEditor = (ContentItemPortalEditor)this.editor;
		// Records whether a save-type branch reached its end; the finally in that branch reads it.
		boolean saved = false;
		boolean unlockItem = false;
		
		try
		{
			if (wasEditing)
			{
				// Runs before the switch so that every action while editing is preceded by this
				// confirmation.
				itemEditor.confirmEditing();
			}
			
			switch (actionId)
			{
	    		// Preview only stores the address; updatePage hands it to the page.
	    		case ACTION_PREVIEW :
	    		{
    	    		previewUrl = doPreview();
    	    		return true;
    	    	}
	    		// All these ids share one path: save first, then add whatever step the id itself
	    		// requires.
	    		case ACTION_SAVE :
	    		case ACTION_SAVE_AND_CLOSE :
	    		case ACTION_PUBLISH:
	    		case ACTION_CHECKIN:
	    		case ACTION_SUBMIT:
	    		case ACTION_REMOVE_SEARCH_INDEX:
				case ACTION_EXPIRE:
				case ACTION_UNEXPIRE:
	    		{
	    			try
	    			{
	    				//Save Edits
	    				doSaveItem(itemEditor);
	    				// param1 true also publishes for any of these ids; for example,
	    				// ACTION_SAVE with param1=true saves and then publishes.
	    				boolean publishYesNo = HttpClient.getBooleanParameter(request, "param1");
	    				
	    				//Publish
	    				if (actionId == ACTION_PUBLISH || publishYesNo) {
	    					itemEditor.publish();
	    					message = StringResource.get("ContentItemPublishSuccess");
	    					messageType = 3;
	    				}
	    				if(actionId == ACTION_REMOVE_SEARCH_INDEX)
	    				{
	    					PublishingIndexer indexer = new PublishingIndexer();
	    					indexer.expireProperty();
	    				}
	    				if (actionId == ACTION_EXPIRE)
	    				{
	    					itemEditor.expire();
	    					message = StringResource.get("ContentItemExpireSuccess");
	    					messageType = 3;
	    				}
	    				if (actionId == ACTION_UNEXPIRE)
	    				{
	    					itemEditor.unexpire();
	    					message = StringResource.get("ContentItemUnexpireSuccess");
	    					messageType = 3;
	    				}
			    		
	    				//Checkin
	    				if (actionId == ACTION_CHECKIN)
	    				{
	    					// param0 keeps the item checked out after check-in. The result chooses
	    					// between the ContentItemCheckinSuccess and ContentItemCheckinFailed
	    					// strings.
	    					boolean keepCheckedOut = HttpClient.getBooleanParameter(request, "param0");
		    				String comment = PortalClient.getStringParameter(request, "cargs");
		    				boolean success2 = itemEditor.checkin(comment,keepCheckedOut);
		    				message = StringResource.get("ContentItemCheckin" + (success2 ? "Success" : "Failed"));
		    				
		    				messageType = 3;
		    				
		    				doOpenerReload = true;

	    				}
	    				
	    				//Submit
						if (actionId == ACTION_SUBMIT) {
							// Submit comes after the save above, so the check-in inside doSubmit
							// follows the saved edits.
							doSubmit(itemEditor, portalGateway);
						}
						if (actionId == ACTION_SAVE_AND_CLOSE) {
	    					close();
	    				}
						saved = true;
						return true;
						
		    		}
	    			finally {
	    				// Reached with saved false only when a step above threw. The pending
	    				// workflow action is dropped so that updatePage does not pass it to the
	    				// page after a failed save.
	    				if (!saved) {
	    					workflowActionId = -1;
	    				}
	    			}
	    		}
		    	// Discards the edits and resets changed, so no later save is triggered by the
		    	// cancelled form.
		    	case ACTION_CANCEL :
				{
		    		itemEditor.cancelEdits();
		    		changed = false;
		    		return true;
				}
				case ACTION_CANCEL_AND_PREVIEW:
				{
		    		itemEditor.cancelEdits();
		    		changed = false;
		    		// For a new item the editor's getPreviewUrl is used instead of doPreview.
		    		if (!itemEditor.editingNew()) {
		    			previewUrl = doPreview();
		    		}
		    		else {
		    			previewUrl = itemEditor.getPreviewUrl();
		    		}
		    		return true;
				}
				case ACTION_CANCEL_PREVIEW_AND_CLOSE:
				{
		    		itemEditor.cancelEdits();
		    		changed = false;
		    		if (!itemEditor.editingNew()) {
		    			previewUrl = doPreview();
		    		}
		    		else {
		    			previewUrl = itemEditor.getPreviewUrl();
		    		}
		    		close();
		    		return true;
				}
				// Archives only while editing; any pending changes are saved first, and cargs is
				// passed to archive. The result chooses the success or failure string. When not
				// editing, the action changes nothing.
				case ACTION_ARCHIVE :
				{
					if (editor.amEditing())
					{
						if (changed)
						{
							itemEditor.saveEdits();
							saved = true;
				    		changed = false;
						}
						boolean success0 = itemEditor.archive(PortalClient.getStringParameter(request, "cargs"));

						message = StringResource.get("ContentItemArchive" + (success0 ? "Success" : "Failed"));
						messageType = 3;
					}
					return true;
				}
				// Marks the form changed so that a later save writes the reverted values.
				case ACTION_REVERT :
				{
					itemEditor.revert();
					changed = true;
			    	return true;
			    }
		  		case ACTION_VALIDATE_LINKS :
				{
					// A missing validlinkpos only logs a warning; otherwise the position is stored
					// in validatePos.
					int position = HttpClient.getIntParameter(request, "validlinkpos", -1);
					if (position == -1) {
			    		log.warn("ACTION_VALIDATE_LINKS error: validlinkpos not in form");
						return true;
					}

					validatePos = position;
					return true;
				}
		  		case ACTION_CHANGE_CONTENT_ITEM :
		  		{
		  			setContentItem(request.getParameter("cargs"));
		  			return true;
		  		}
		  		case ACTION_UNLOCK :
		  		{
		  			itemEditor.unlock();
		  			// Setting recheckEditMode will reload the item.
		  			recheckEditMode = true;
		  			return true;
		  		}

	    		case ACTION_CHECKOUT :
				{
					itemEditor.checkout();
					doOpenerReload = true;
			    	return true;
				}

	    		// After uncheckout, an item at version "1" is deleted when param0 is true, and the
	    		// client then closes. The opener is asked to reload in every outcome that does not
	    		// throw.
	    		case ACTION_CANCEL_CHECKOUT :
				{
					itemEditor.uncheckout(true);
					ContentItem item0 = itemEditor.getContentItem();
					if (item0.getVersionNumber().toString().equals("1")) {
						boolean delete = HttpClient.getBooleanParameter(request, "param0");
						if (delete) {
			    			item0.delete();
			    			message = StringResource.get("ContentItemDeletedSuccess");
			    			messageType = 3;
			    			close();
						}
					}
					doOpenerReload = true;
			    	return true;
				}

	    		// Fetches the item's workflow item, passing true, and resets the editor's workflow
	    		// information from it.
	    		case ACTION_UPDATE_WORKFLOW_DATA :
		  		{
					WorkflowToolbox wfToolbox = getSession().getSite().getWorkflowToolbox();
					WorkflowItem workflow = wfToolbox.getWorkflowItem(itemEditor.getContentItem(), true);
		  			itemEditor.initializeWorkflowInfo(workflow);
		  			return true;
		  		}

		  		case ACTION_UNCHECKOUT_AND_CLOSE :
		  		{
		  			// Only an existing item that is being edited is un-checked-out. Any failure
		  			// there is swallowed so that the client still closes.
		  			if (!isNew && itemEditor.amEditing()) {
					  try {
						itemEditor.uncheckout(false);
						doOpenerReload = true;
					  }
					  catch (Exception getOut) {}
		  			}
		  			close();
		    		return true;
		  		}
		  		
		  		// param0 is the new owner's portal user id. If that user lacks permission on the
		  		// item, an error string naming them is shown with message type 1 and nothing
		  		// changes. Otherwise the owner is set and changed marks the edits for saving.
		  		case ACTION_CHANGE_OWNER :
		  		{
		  			int id = HttpClient.getIntParameter(request, "param0");
		  			
		  			AccountToolbox accountToolbox = getSession().getSite().getAccountToolbox();
		  			AccountUser newOwner = accountToolbox.getPortalUser(id);
		  			
		  			if (!newOwner.hasPermission(itemEditor.getContentItem()))
		  			{
		  				message = StringResource.get("ContentItemChangeOwnerError", newOwner.getName());
		  				messageType = 1;
		  			}
		  			else
		  			{
		  				itemEditor.setOwner(newOwner);
			    		changed = true;
		  			}
		  			return true;
		  		}
				// param0 names the version to restore. On DataLockedException the message names
				// the item's current editor, or the UnknownUserName string if that lookup throws
				// anything.
				case ACTION_RESTORE_VERSION:
					try
					{
						itemEditor.restore(request.getParameter("param0"));
						message = StringResource.get("VersionControlRestoreSuccess");
						messageType = 3;
					}
					catch (DataLockedException e)
					{
						/* Attempt to restore a version when editing item. */
						String editor = "";
						try
						{
							editor = itemEditor.getContentItem().getEditor().getName();
						}
						catch (Exception f)
						{
							editor = StringResource.get("UnknownUserName");
						}
						message = StringResource.get("VersionControlRestoreLocked", editor);
					}
					return true;
		  		case ACTION_DELETE_VERSION:
		  			log.debug("Not Implemented");
					message = "This function is not implemented.";
					messageType = 3;
		  			return true;
		  		// Only records which version's events updatePage should list.
		  		case ACTION_CHANGE_EVENTS_VERSION:
		  			eventsVersionNum = request.getParameter("param0");
		  			return true;		  		
				default :
				{
					// Property actions apply to the property at propertyPos. changed is ORed so
					// that an action that reports no change cannot hide earlier unsaved edits.
					if (isPropertyAction(actionId)) {
						int pos = HttpClient.getIntParameter(request, "propertyPos", -1);

						boolean propValueChanged = executePropertyAction(
							request, response, itemEditor, actionId, pos);

						changed = changed || propValueChanged;
						return true;
					}
					else {
			    		// Ids outside the property range go to the base client, whose result is
			    		// returned unchanged.
			    		return super.executeActions(request, response);
					}
				}
			}
		}
		catch (DataEditRevokedException e)
		{
			// The lock was revoked; the item is now read-only.
			this.editor.cancel();
			message = e.getMessage();
			return true;
		}
		catch (DataMissingRequiredPropertiesException e)
		{
			// Keeps the list of missing required properties for the page; the next properties
			// submission clears it in updateState.
			uiHelper.missingRequiredList = e.getPropertyList();
			message = e.getMessage();

			return true;
		}
		catch (DataException e)
		{
			// Java rejects a handler for a subtype placed below one for its supertype, so any new
			// handler for a DataException subtype belongs above this block.
			log.debug("Unexpected error processing action: " + "actionId=" + actionId, e);
			
			// Exception text meant for users is shown as is; otherwise a generic string is shown
			// and the detail only reaches the debug log.
			if (e.hasUserMessage())
			{
				message = e.getMessage();

				return true;
			}
			else
			{
				message = StringResource.get("ContentItemGeneralFailure");

				return true;
			}
		}
		catch (ContentSecurityException e)
		{
			// A security failure on publish gets a dedicated denial string; for other actions the
			// exception text is shown.
			if (actionId == ACTION_PUBLISH)
			{
				message = StringResource.get("ContentItemPublishingDenied");

				return true;
			}
			else
			{
				message = e.getMessage();
				return true;
			}
		}
		catch (MissingDestinationException e)
		{
			// The reason, when present, is used as a string-resource key; without one the generic
			// missing-destination key is used.
			if (e.getReason() == null)
			{
				message = StringResource.get("ContentItemMissingDestination");
			}
			else
			{
				message = StringResource.get(e.getReason());
			}

			return true;
		}
		catch (BadDestinationException e)
		{
			if (e.getReason() == null)
			{
				message = StringResource.get("ContentItemBadDestination");
			}
			else
			{
				message = StringResource.get(e.getReason());
			}

			return true;
		}
		catch (MissingTemplateException e)
		{
			message = StringResource.get("ContentItemMissingTemplate");

			return true;
		}
		catch (PublishingException e)
		{
			if (e.hasUserMessage())
			{
				message = e.getMessage();

				return true;
			}
			else
			{
				// Preview and publish can both raise PublishingException, so the action id chooses
				// between the preview and publishing wording.
				if (ACTION_PREVIEW == actionId)
				{
					message = StringResource.get("ContentItemPreviewingException");
					return true;
				}
				message = StringResource.get("ContentItemPublishingException");

				return true;
			}
		}
		catch (ValueException e)
		{
			message = e.getMessage();
			return true;
		}
		catch (ContentException e)
		{
			log.debug("Unexpected error processing action: " + "actionId=" + actionId, e);
			
			if (e.hasUserMessage())
			{
				message = e.getMessage();

				return true;
			}
			else
			{
				message = StringResource.get("ContentItemContentException");

				return true;
			}
		}

		catch (Throwable e)
		{
			// Last resort for anything not caught above, including runtime errors. The wording is
			// chosen by action, and the version actions get their own message.
			log.debug("Unexpected error processing action: " + "actionId=" + actionId, e);

			switch (actionId)
			{
				case ACTION_SAVE_AND_CLOSE :
				case ACTION_SAVE :
		    	{
					message = StringResource.get("ContentItemGeneralFailure");
			    	return true;
		    	}
	    		case ACTION_PREVIEW :
	    		{
					message = StringResource.get("ContentItemPreviewingException");
    	    		return true;
    	    	}
	    		case ACTION_PUBLISH:
	    		{
					message = StringResource.get("ContentItemPublishingException");
    				return true;
    	    	}

				case ACTION_RESTORE_VERSION:
				case ACTION_DELETE_VERSION:
					message = StringResource.get("VersionControlGeneralFailure");
					return true;
		    	default :
		    	{
					message = StringResource.get("ContentItemGeneralFailure");
			    	return true;
		    	}
			}
		}
		finally
		{
			if (unlockItem)
			{
				itemEditor.cancel();
			}
		}
	}

	/**
	 * Applies a property action to the editor's current edits. Image size is asked of the editor
	 * by position. Every other action changes the property object taken from the edits list and
	 * then writes the edits back through updateEdits. A pos outside the list, such as -1 from a
	 * missing propertyPos, makes the list lookup throw.
	 */
	public static boolean executePropertyAction(HttpServletRequest request, HttpServletResponse response,
	ContentItemPortalEditor itemEditor, int actionId, int pos) throws DataException {
		boolean changed = false;
		
	    if (actionId == ContentItemPortalClient.ACTION_GET_IMAGE_SIZE) {
			if ( itemEditor.getImageSize(pos) ) {
				changed = true;
			}
	    }
	    else {
			ContentItemEdits edits = itemEditor.getEdits();
			ContentItemEdits.Property property = (ContentItemEdits.Property)edits.propertyList.get(pos);

			changed = executePropertyAction(request, response, property, actionId, itemEditor.getSite());

			itemEditor.updateEdits(edits);
		}

		return changed;
	}

	/**
	 * Runs one property action on the given property, reading its argument from cargs. Returns
	 * true for actions that alter the value. Toggle, expand-all, collapse-all and toggle-reference
	 * return false, and so does any id not listed.
	 */
	public static boolean executePropertyAction(HttpServletRequest request, HttpServletResponse response,
	ContentItemEdits.Property property, int actionId, Site site) throws DataException {
		boolean changed = false;

    	switch (actionId) {
			case ACTION_COLLECTION_INSERT_ITEMS: {
		    	// cargs holds an offset, a comma, then ids separated by semicolons, and the ids
		    	// are inserted one after another from that offset. Example: "3,a;b" inserts a at 3
		    	// and b at 4, keeping their given order.
		    	ArrayList params = HttpClient.split(request.getParameter("cargs"), ',');
				StringTokenizer st = new StringTokenizer((String)params.get(1), ";");

				int cnt = Integer.parseInt((String)params.get(0));
				while (st.hasMoreTokens()) {
					ContentItemPortalEditor.insertCollectionItem(
						site, property, cnt, st.nextToken());
					cnt++;
				}
				
				changed = true;
				break;
			}
			case ACTION_COLLECTION_REMOVE_ITEM : {
				// cargs is the item's offset within the collection; the move and toggle cases
				// below read it the same way.
				int offset = HttpClient.getIntParameter(request, "cargs");
				ContentItemPortalEditor.removeCollectionItem(property, offset);
				
				changed = true;
				break;
			}
			case ACTION_COLLECTION_TOGGLE_ITEM : {
				int offset = HttpClient.getIntParameter(request, "cargs");
				ContentItemPortalEditor.toggleCollectionItem(property, offset);
				
				break;
			}
			case ACTION_COLLECTION_ITEM_UP : {
				int offset = HttpClient.getIntParameter(request, "cargs");
				ContentItemPortalEditor.moveCollectionItemUp(property, offset);
			
				changed = true;
				break;
			}
			case ACTION_COLLECTION_ITEM_DOWN : {
				int offset = HttpClient.getIntParameter(request, "cargs");
				ContentItemPortalEditor.moveCollectionItemDown(property, offset);
			
				changed = true;
				break;
			}
			case ACTION_COLLECTION_ITEM_TOP : {
				int offset = HttpClient.getIntParameter(request, "cargs");
				ContentItemPortalEditor.moveCollectionItemTop(property, offset);
				
				changed = true;
				break;
			}
			case ACTION_COLLECTION_ITEM_BOTTOM : {
				int offset = HttpClient.getIntParameter(request, "cargs");
				ContentItemPortalEditor.moveCollectionItemBottom(property, offset);
			
				changed = true;
				break;
			}
			case ACTION_COLLECTION_REMOVE_CHECKED : {
				ArrayList params = HttpClient.split(request.getParameter("cargs"), ',');
				// Offsets are removed from the last listed to the first. With ascending input such
				// as "1,4", index 4 goes before index 1, so the earlier removal cannot shift the
				// later target.
				for (int i = params.size() - 1; i >= 0; i--) {
					ContentItemPortalEditor.removeCollectionItem(property, 
						Integer.parseInt((String)params.get(i)));
				}
				
				changed = true;
				break;
			}
			case ACTION_COLLECTION_EXPAND_ALL : {
				ContentItemPortalEditor.expandCollection(property);
			
				break;
			}
			case ACTION_COLLECTION_COLLAPSE_ALL : {
				ContentItemPortalEditor.collapseCollection(property);
				
				break;
			}
			case ACTION_TOGGLE_ITEM_REF : {
				ContentItemPortalEditor.toggleItemRef(property);
				
				break;
			}
			case ACTION_SET_ITEM_REF : {
				String itemId = PortalClient.getStringParameter(request, "cargs");
				ContentItemPortalEditor.setItemRef(site, property, itemId);
			
				changed = true;
				break;
			}
			case ACTION_CLEAR_ITEM_REF : {
				ContentItemPortalEditor.clearItemRef(property);
			
				changed = true;
				break;
			}
		    case ACTION_GET_IMAGE_SIZE : {
				if ( ContentItemPortalEditor.getImageSize(property) ) {
					changed = true;
				}

				break;
		    }
		}

		return changed;
	}

	/**
	 * Builds a fresh page object for each render.
	 */
	protected boolean updatePage()
	{
		return updatePage(new ContentItemPortalPage(this));
	}

	/**
	 * Fills the page from the editor and from this client's one-shot fields, then stores it in the
	 * page field. Edit mode is rechecked before anything reads message. A ContentSecurityException
	 * or DataException is rethrown as ContentRuntimeException, and the data case is logged first.
	 */
	protected boolean updatePage(ContentItemPortalPage page)
	{
		try
		{
			// Rechecks only when not closing and either an action asked for it or the item is
			// read-only with no message yet. If editMode() still reports no editing, checkEditMode
			// supplies the explanation.
			if (!isClosing && 
				(recheckEditMode || 
				(!editor.amEditing() && message.equals("")))) {
					
				recheckEditMode = false;
				// Recheck whether the item can be edited.
				if (!((ContentItemPortalEditor)editor).editMode()) {
					checkEditMode();
				}
			}
			
			if (!super.updatePage(page)) {
				return false;
			}
			
			// Update the image and link uris embedded in rich text.
			((ContentItemPortalEditor)editor).updateRTCImages();
			((ContentItemPortalEditor)editor).updateRTCLinks(uiHelper.contentImageUri);

			page.path = "";

			String name;
			// Joins the folder names with "/<wbr>" so the browser may break the line after each
			// separator. Each name first passes through getShortName with a limit of 15. For
			// example, folders A and B give "A/<wbr>B".
			Iterator path = ((ContentItemPortalEditor)editor).getPath().iterator();
			while (path.hasNext())
			{
				name = ((Folder) path.next()).getName();
				
				page.path = page.path + ContentItemPortalPage.getShortName(
					name, 15);

				if (path.hasNext())
				{
					page.path = page.path + "/<wbr>";
				}
			}

			page.typeName = ((ContentItemPortalEditor)editor).getTypeName();
			page.instructions = ((ContentItemPortalEditor)editor).getTypeInstructions();

			ContentType.ItemNameProperty itemNameProp =  ((ContentItemPortalEditor)editor).getItemNameProperty();
            // A blank display name falls back to the ContentItemName string; a blank description
            // leaves the page's value untouched.
            if (itemNameProp.getDisplayName() != null && !itemNameProp.getDisplayName().equals("")) {
                page.namePropertyDisplayName = itemNameProp.getDisplayName();
            }
            else
				page.namePropertyDisplayName = StringResource.get("ContentItemName");
			
            if (itemNameProp.getDescription() != null && !itemNameProp.getDescription().equals(""))
                page.namePropertyDescription = itemNameProp.getDescription();
            
            page.systemType = ((ContentItemPortalEditor)editor).isSystemType();

			ContentItemEdits edits = ((ContentItemPortalEditor)editor).getEdits();

			// With no owner, the page shows an empty name and owner id -1.
			page.ownerName = (edits.owner == null) ? "" : edits.owner.getName();
			page.ownerId = (edits.owner != null) ? edits.owner.getPortalObjectId() : -1 ;
			page.name = (edits.name == null) ? "" : edits.name;
			page.target = edits.target;
            page.indexLanguage = edits.indexLanguage;
			
			Folder container = ((ContentItemPortalEditor)editor).getContainer();
			page.containerId = container.getUniqueId().uniqueString();
			page.itemId = editor.getId();
			
			page.isPublishUptoDate = ((ContentItemPortalEditor) editor).isPublishUptoDate();
			page.isExpired = ((ContentItemPortalEditor)editor).getContentItem().isExpired();

			page.didCheckout = ((ContentItemPortalEditor)editor).didCheckout();

			// The sticky flag is updated before the one-shot flag is cleared, so the page learns
			// both whether this request asked for a reload and whether any earlier one did.
			hasOpenerReloadOccurred = hasOpenerReloadOccurred || doOpenerReload;

			page.doOpenerReload = doOpenerReload;
			page.hasOpenerReloadOccurred = hasOpenerReloadOccurred;
			doOpenerReload = false;

			// The workflow action id, alert message and unlock flag are handed over once and
			// reset, so a refresh does not repeat them.
			page.workflowActionId = workflowActionId;
			workflowActionId = -1;

			page.alertMsg = ((ContentItemPortalEditor)editor).getAlertMessage();
			((ContentItemPortalEditor)editor).clearAlertMessage();

			page.enableUnlock = enableUnlock;
			enableUnlock = false;

			//get current user's name
			User user = this.session.getUser();
			AccountUser account = user.getAccount();
							
			// The helper gets the editing state, the context locale and UTF-8 before the loop
			// below builds any property UI item.
			uiHelper.editingItem = editor.amEditing();
			uiHelper.locale = StringResource.getContextLocale();
			uiHelper.charEncoding = "UTF-8";
            
			page.propertyList = new ArrayList();
			int position = 0;

			Iterator propertyTypes = ((ContentItemPortalEditor)editor).getProperties().iterator();
			Iterator properties = edits.propertyList.iterator();

			ContentItemEdits.Property property = null;
			ContentItemPortalEditor.Property propertyType;
			CIEditorUiHelper.PropertyUiItem uiProp = null;

			ContentItemEdits.ImageProperty imageProp = null;

			// Walks the type properties and the edit values in step. position is each property's
			// index, matching the request positions read by updateEditsProperty with offset 0.
			// Data errors from individual properties are appended to message, separated by two
			// spaces.
			while(properties.hasNext())
			{
				propertyType = (ContentItemPortalEditor.Property)
					propertyTypes.next();

				property = (ContentItemEdits.Property) properties.next();
				
				uiProp = uiHelper.getPropertyUiItem(
					propertyType, property, position);

				if (uiProp.dataExceptionMsg != null)
				{
					if (message != null && !message.equals(""))
					{
						message = message + "  " + uiProp.dataExceptionMsg;
					}
					else
					{
						message = uiProp.dataExceptionMsg;
					}
				}

				// For the system Image type, the value of the image property is kept so that a
				// preview row can follow the properties; if several image properties exist, the
				// last one wins.
				if (!isClosing && page.systemType && page.typeName.equals("Image") && 
					propertyType.type.equals("type.image"))
				{
					imageProp = (ContentItemEdits.ImageProperty) property.value;
				}

				page.propertyList.add(uiProp);
				position++;
			}

			page.imageName = "";

			// The preview row uses a position equal to the property count, one past the last
			// property. Any failure while building it is ignored so that the page still renders.
			if (imageProp != null) {
				try {
					CIEditorUiHelper.ImagePreviewUiItem uiItem = uiHelper.getImagePreviewUiItem(
						doPreview(), imageProp.width, imageProp.height, position);

					page.propertyList.add(uiItem);
				}
				catch  (Exception e){}
			}
    		
			page.itemNotes = edits.itemNotes;
			
			// A new item gets an empty version list and no events.
			if (isNew) {
				page.versionList = new ArrayList();
				page.versionEventList = null;

				page.eventsVersionNum = null;
			}
			else {
				// Setup the default version number for the version events list.
				if (eventsVersionNum == null) {
					try {
						eventsVersionNum = 
							((ContentItemPortalEditor)editor).getContentItem().
							getVersion().getActiveVersion().getVersionNumber().toString();
					}
					catch (DataException e) {
						log.warn("Could not get events version number.  Default to 1", e);

						// Set a default in the event we can't get the latest version info
						eventsVersionNum = "1";
					}
				}
				page.eventsVersionNum = eventsVersionNum;

				List items = ((ContentItemPortalEditor)editor).getVersionList();

				page.versionList = new ArrayList(items.size());
				try {
					Iterator verIter = items.iterator();
					while (verIter.hasNext()) {
						Version version = (Version)verIter.next();
						version.getVersionNumber();
						// Inserting at index 0 reverses the editor's order; for example, [v1, v2,
						// v3] becomes [v3, v2, v1]. Any DataException empties the list rather than
						// showing part of it.
						page.versionList.add(0, uiHelper.getVersionUiItem(version, false));
					}
				}
				catch (DataException e) {
					log.warn("Could not get version list", e);

					page.versionList.clear(); 
				}
				
				try {
					Version version = ((ContentItemPortalEditor)editor).
							getVersion(eventsVersionNum);
					List events = version.getEvents();
	
					page.versionEventList = new ArrayList(events.size());
	
					Iterator eventIter = events.iterator();
					while (eventIter.hasNext()) {
						VersionEvent event = (VersionEvent)eventIter.next();
						page.versionEventList.add(uiHelper.getVersionEventUiItem(event));
					}
	
					// Events are sorted by their natural order and then reversed, giving
					// descending order. A missing item id sets notFound, which later stops the
					// version-number lookup.
					Collections.sort(page.versionEventList);
					Collections.reverse(page.versionEventList);
				}
				catch (DataItemIdNotFoundException notFoundExc)
				{
					this.notFound = true;
					page.versionEventList = new ArrayList();
				}
				catch (DataException e) {
					log.error("Could not get even version list", e);
					page.versionEventList = new ArrayList();
				}
			}
			
			// Appends this client's pending message to any message the base update left, adding
			// two spaces when page.messageType is not 0. The message is then cleared so it is
			// shown once.
			if (message != "")
			{
				if (page.messageType != 0)
				{
					page.message = page.message + "  ";
				}

				page.message = page.message + message;
				message = "";
			}

			Session session = this.getSession();
			page.previewUrl = (previewUrl == null) ? "" : previewUrl;
			ContentItem item = ((ContentItemPortalEditor)editor).getContentItem();
			// Get user's permissions on the item
			if (isNew) {
				// A new item's role is checked against its folder; an existing item's role is
				// checked against the item itself.
				page.userRole = user.getUserRole(container);
			}
			else {
				page.userRole = user.getUserRole(item);
			}
			
			page.publishable = ((ContentItemPortalEditor)editor).isPublishable();
	
			TemplateSelectorByType selector = new TemplateSelectorByType((ContentType)item.getType());     			
			Iterator templates = session.getSite().getTemplateToolbox().getTemplatesSelected(selector);
			// Only the first selected template is used
			if (templates.hasNext())
				page.templateName = ((Template)templates.next()).getName();

			// Separates the portlet configured on this very item from the inherited ones; the
			// inherited names are joined with ", ".
			Collection assocPortlets = ((ContentItemPortalEditor)editor).getAssociatedPortlets();
			StringBuffer portletNamesInherited = new StringBuffer();
			String portletNameDirect = null;
			PortletConfig pConfig;
			Iterator i  = assocPortlets.iterator();
			boolean firstItr = true;
			
			while (i.hasNext())
      		 {
				if (!firstItr)
					portletNamesInherited.append(", ");

      			pConfig = (PortletConfig) i.next();
				// A portlet whose item is this item is directly associated; all others are inherited.
				if ( pConfig.getItem() != null &&
	   		    	 pConfig.getItem().equals(item))
				{
					portletNameDirect = pConfig.getPortletName();
				} else {
					portletNamesInherited.append(pConfig.getPortletName());
					firstItr = false;
				}
      		 }
			page.assocPortlet = portletNameDirect;
			page.assocPortletInherited = portletNamesInherited.toString();
			
			// The preview url is only handed to the page once.
			previewUrl = null;

            page.currentUserName = account.getName();

			{
				// Publishing outside workflow defaults to what the folder or the item allows.
				// While an incomplete workflow exists, the current activity's setting replaces
				// that default, and the ids and the approve, reject and transfer rights are read
				// from the editor. Otherwise the ids stay null and all three rights stay false.
				WorkflowItem workflowItem = ((ContentItemPortalEditor)editor).getWorkflowItem();
				boolean folderAllowsPublishNotInWorkflow =
					((ContentItemPortalEditor)editor).folderAllowsPublishNotInWorkflow();
				boolean itemAllowsPublishNotInWorkflow =
					((ContentItemPortalEditor)editor).itemAllowsPublishNotInWorkflow();
				boolean isWorkflowActivityPublishable =
					folderAllowsPublishNotInWorkflow || itemAllowsPublishNotInWorkflow;
				
				String processId = null;
				String activityId = null;
				boolean canTransfer = false;
				boolean canReject = false;
				boolean canApprove = false;
				if (workflowItem != null && !workflowItem.isComplete())
				{
					processId  = (String) workflowItem.getExternalId();
					isWorkflowActivityPublishable = ((ContentItemPortalEditor)editor).isActivityPublishable();
					activityId = ((ContentItemPortalEditor)editor).getActivityId();
					canTransfer = ((ContentItemPortalEditor)editor).canTransfer();
					canApprove = ((ContentItemPortalEditor)editor).canApprove();
					canReject = ((ContentItemPortalEditor)editor).canReject();
				}
			
				page.workflowProcessId = processId;
				page.workflowActivityId = activityId;
				page.canApprove = canApprove;
				page.canReject = canReject;
				page.canTransfer = canTransfer;
				page.isWorkflowActivityPublishable = isWorkflowActivityPublishable;
				page.workflowEnabled = WorkflowServer.isWorkflowEnabled() &&
					((ContentItemPortalEditor)editor).hasWorkflowDefinition();
				page.itemAllowsPublishNotInWorkflow = itemAllowsPublishNotInWorkflow;
				page.folderAllowsPublishNotInWorkflow = folderAllowsPublishNotInWorkflow; 
			}
			
			// If we got an error from workflow, show it!
			if (WorkflowServer.isWorkflowEnabled()) {
				// A workflow error replaces the page message entirely and uses message type 1.
				String workflowError = ((ContentItemPortalEditor)editor).getWorkflowError();
				if (workflowError != null) {
					page.message = workflowError;
    				page.messageType = 1;
				}
			}

			Version version = null;
			// Version data is read only for a stored item that was found. The active version then
			// yields either the checkout user's name or, when the item is not checked out, whether
			// checkout is allowed in workflow.
			if (!isNew && !notFound) {
				version = item.getVersion();

				page.versionNumber = version.getVersionNumber().toString();
			}

			if (version != null) {
				ActiveVersion active = version.getActiveVersion();
				if (active != null) {
					if (active.isCheckedOut()) {
						Account checkoutUser = active.getCheckoutUser();
						if (checkoutUser != null) {
							page.checkoutUserName = checkoutUser.getName();
						}
					}
					else {
						page.canCheckout = ((ContentItemPortalEditor)editor).canEditInWorkflow();
					}
				}
			}
			
			// The page field is assigned only after every page field is filled, so an exception
			// thrown earlier leaves the previous page in place.
			this.page = page;
			return true;
		}
		catch (ContentSecurityException e)
		{
			throw new ContentRuntimeException(
				"com.lansadex.content.client.http.ContentItemPortalClient.updatePage(): " +
				"Unexpected exception: " + e);
		}
		catch (DataException e)
		{
			log.error("Unexpected error updating page", e);
			throw new ContentRuntimeException(
				"com.lansadex.content.client.http.ContentItemPortalClient.updatePage(): " +
				"Unexpected exception: " + e);
		}
	}	

    /**
     * Closes the base client first and then lets the editor clean up. It is synchronized, so two
     * calls on the same client run one after the other.
     */
    public synchronized void close()
    {
    	super.close();
    	((ContentItemPortalEditor)editor).cleanup();
    }

    /**
     * Example: 205 falls inside 200 to 213 and is a property action; 151 is not.
     */
    public static boolean isPropertyAction(int actionId) {
    	return actionId >= ACTION_COLLECTION_INSERT_ITEMS && 
    		actionId <= ACTION_GET_IMAGE_SIZE;
    }

    /**
     * Lets another client that looks this one up by id, as doSaveItem does, read a property at a
     * position.
     */
    public ContentItemEdits.Property getContentItemEditsProperty(int propertyPosition) {
    	return (ContentItemEdits.Property)((ContentItemPortalEditor)editor).getEdits().
	   		propertyList.get(propertyPosition);
    }

    /**
     * Replaces the property at a position and pushes the edits back through updateEdits.
     * doSaveItem calls it on the creator client after linking a new item.
     */
    public void setContentItemEditsProperty(ContentItemEdits.Property property, int propertyPosition) {
    	ContentItemEdits edits = ((ContentItemPortalEditor)editor).getEdits();
    	edits.propertyList.set(propertyPosition, property);
		((ContentItemPortalEditor)editor).updateEdits(edits);
	}

    public ContentItemPortalEditor.Property getContentItemEditsPropertyType(int propertyPosition) {
		return (ContentItemPortalEditor.Property)((ContentItemPortalEditor)editor).getProperties().get(propertyPosition);
	}

    public String getContentItemName(int propertyPosition) {
    	return ((ContentItemPortalEditor)editor).getEdits().name;
    }

    /**
     * Returns this client's item id; doSaveItem compares it with the auto-insert item to avoid
     * inserting twice.
     */
    public String getContentItemId(int propertyPosition) {
    	return ((ContentItemPortalEditor)editor).getId();
    }

    public ContentItem getContentItem(int propertyPosition) {
    	return ((ContentItemPortalEditor)editor).getContentItem();
    }

	/**
	 * Builds the item pages and clients that PortalClient asks for; createHttpPage wraps a bare
	 * message in an item page.
	 */
	protected static class ContentItemPortalClientFactory extends PortalClient.PortalClientFactory
	{
		public HttpPage createHttpPage(String message)
		{
			return new ContentItemPortalPage(message);
		}

		/**
		 * Creates a client from the request. With ciid, an existing item opens: at version ver if
		 * given, otherwise checked out when checkout is true. Without ciid, a new item is made in
		 * the folder and type of bciid's item, or else of fid and ctid. A new item may also get a
		 * reference set from irid and irp and a creator link from ccid, cp and co.
		 */
		public HttpClient createHttpClient(HttpServletRequest request,
		    HttpServletResponse response)
			throws ContentException, DataException, DoesNotExistException, ContentSecurityException
		{
			String contentItemId  = request.getParameter("ciid");
			Session session = getSession(request, response);
			Site site = session.getSite();
			// Optional version number of the item to open
			String versionNumber = request.getParameter("ver");
			
			DataAccessHelper helper = new DataAccessHelper(site);
			ContentItem contentItem;
			ContentItemPortalClient client;
			
			if (contentItemId != null) {
				contentItem = (ContentItem)helper.getObjectByUIdOrUUID(contentItemId);
				if (versionNumber != null) {
		    		Version.Number vNumber = site.makeVersionNumber(versionNumber);
					client = new ContentItemPortalClient(session, contentItem, vNumber);
				}
				else {
					client = new ContentItemPortalClient(session, contentItem,
						HttpClient.getBooleanParameter(request, "checkout"));
				}
				// Check to see if the item is editable.
				client.checkEditMode();
	    	}
			else {
				String baseContentItemId  = request.getParameter("bciid");
				Folder container;
				ContentType contentType;
				// If we have a base item id, use the base item's container and type
    			if (baseContentItemId == null) {
    				String containerId  = request.getParameter("fid");
    				String contentTypeId  = request.getParameter("ctid");
		
					container = (Folder)helper.getObjectByUIdOrUUID(containerId);
					contentType = (ContentType)helper.getObjectByUIdOrUUID(contentTypeId);
    			}
    			else {
					ContentItem baseContentItem = (ContentItem)helper.
						getObjectByUIdOrUUID(baseContentItemId);
					container = baseContentItem.getContainer();
					contentType = (ContentType)baseContentItem.getType();
    			}
				client = new ContentItemPortalClient(session, container, contentType);
				// We may have been called with params like this:
				// bciid=wrxfnn04p6vsfjg0&ctid=wrx4cz04p6vsf0c1&irid=wrxjlb04p6vsf8lo&irp=2
				// to open up editing on a section header item
				client.setItemReferenceProperty(request.getParameter("irid"), 
					request.getParameter("irp"));
				
				contentItem = ((ContentItemPortalEditor)client.getApplication()).
					getContentItem();

				client.collectionClientId = request.getParameter("ccid");
				client.collectionPosition = request.getParameter("cp");
				client.collectionItemOffset = request.getParameter("co");
    		}

			client.uiHelper = new CIEditorUiHelper(request, response, false, 
				Locale.getDefault());
			
			// The item's unique string is recorded with MRUGadget whenever an item object is
			// available.
			if (contentItem != null) {
				MRUGadget.updateMRUItems(request, response, 
					contentItem.getUniqueId().uniqueString());
			}
			// The gateway's portal object id is taken from the portlet request while it is still
			// negative. A failure is logged, and the client is returned with the gateway anyway.
			PortalGateway gateway = MBeanServerStartup.getPortalConnector().getMyActivitesGateway();
			if (gateway != null) {
				try {
					if ( gateway.getPortalObjectId() < 0 ) { // set the portal object if needed
		                IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
			            IPortletRequest portletRequest = portletContext.getRequest();
		                gateway.setPortalObjectId(portletRequest.getPortletID());
					}
		        }catch (Exception e){
		        	log.error(e.getMessage(), e);
		        }
			}

			client.portalGateway = gateway;
			return client;
		}
		
		/**
		 * Wraps an existing editor without reading any request, so no uiHelper or gateway is
		 * attached here.
		 */
		public HttpClient createHttpClient(ContentItemPortalEditor editor)
		{
			return new ContentItemPortalClient(editor);
		}
	}
}
