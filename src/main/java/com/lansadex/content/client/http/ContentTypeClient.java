package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.ContentTypeEditor;
import com.lansadex.content.app.ContentTypeEdits;
import com.lansadex.content.app.PropertyValueException;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.jscontrols.common.JSHorizontalAlignment;
import com.lansadex.jscontrols.form.JSRichTextControl;
import com.lansadex.jscontrols.toolbar.JSToolbarDivider;
import com.lansadex.jscontrols.toolbar.JSToolbarItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* ContentTypeClient is a ContentType definition editor that mediates between UI
* components (JSP pages) and the editing work done by ContentTypeEditor.
* <p>
* Context.  updateState() is called up front allowing the client to grab data
* submitted with the current form.  executeActions() then runs the action sent
* by the current form submission, and updatePage() pushes the resulting data to
* the page before rendering.
* <p>
* @see ContentTypeEditor
*/
public class ContentTypeClient extends EditorClient {

	private static final Log LOG = LogFactory.getLog( ContentTypeClient.class );
     /**
      * The singleton content type client factory.
      */
     private final static ContentTypeClientFactory factory = new ContentTypeClientFactory();

     /**
      * The local user interface helper.
      */
     private CIEditorUiHelper uiHelper;

	/**
	* Instructions RTC.
	*/
	private JSRichTextControl instructionsRTC;

     /**
	 * The save action code indicates that this form submit is part of saving
	 * edits.
	 */
	final public static int ACTION_SAVE = 100;

	/**
	 * The cancel action asks the editor to discard edits and closes the client.
	 */
	final public static int ACTION_CANCEL = 101;

	/**
	 * The move property up action moves the indicated property up in the list
	 * and marks the type as changed.
	 */
	final public static int ACTION_MOVE_PROPERTY_UP = 102;

	/**
	 * The move property down action moves the indicated property down in the
	 * list and marks the type as changed.
	 */
	final public static int ACTION_MOVE_PROPERTY_DOWN = 103;

	/**
	 * The delete property action removes the indicated property from the list
	 * of properties in the indicated content type and marks the type as changed.
	 */
	final public static int ACTION_DELETE_PROPERTY = 104;

	/**
	 * The save and close action asks the editor to save edits and then closes
	 * the client.
	 */
	final public static int ACTION_SAVE_AND_CLOSE = 105;

	/**
	 * The move property top action moves the indicated property to the top of
	 * the list and marks the type as changed.
	 */
	final public static int ACTION_MOVE_PROPERTY_TOP = 106;

	/**
	 * The move item bottom action moves the indicated property to the bottom of
	 * the list and marks the type as changed.
	 */
	final public static int ACTION_MOVE_PROPERTY_BOTTOM = 107;

	/**
	 * The set auto insert item action sets the current auto insert item
	 * (and does not save).
	 */
	final public static int ACTION_SET_AUTO_INSERT_ITEM = 108;

	/**
	 * The remove auto insert item action removes the current auto insert item
	 * (and does not save).
	 */
	final public static int ACTION_REMOVE_AUTO_INSERT_ITEM = 109;

	final public static int ACTION_DELETE_PROPERTIES = 110;

	final public static int ACTION_CHANGE_PORTAL_DOCUMENT_IDENTIFIER = 111;


	/**
	 * Property type short text indicates a property that can hold a short string.
	 */
	public static final int PROPERTY_SHORT_TEXT = 0;

	/**
	 * Property type long text indicates a property that can hold a large string.
	 */
	public static final int PROPERTY_LONG_TEXT = 1;

	/**
	 * Property type integer indicates an integral property.
	 */
	public static final int PROPERTY_INTEGER = 2;

	/**
	 * Property type date indicates a date property.
	 */
	public static final int PROPERTY_DATE = 3;

	/**
	 * Property type item reference indicates a property that can contain a reference to a content item.
	 */
	public static final int PROPERTY_ITEM_REF = 4;
    public static final int PROPERTY_COLLECTION = 5;
	public static final int PROPERTY_IMAGE = 6;
	public static final int PROPERTY_FILE = 7;
	public static final int PROPERTY_SELECTION_LIST = 8;
	public static final int PROPERTY_REAL = 9;
	public static final int PROPERTY_BOOLEAN = 10;

	/**
	 * typeKeys is sized from this, so a new property id above it needs this constant raised.
	 */
	public static final int PROPERTY_MAX_VALUE = PROPERTY_BOOLEAN;

	protected static final HashMap propertyIds = new HashMap();
	protected static final String[] typeKeys = new String[PROPERTY_MAX_VALUE+1];

	private static final String INSTRUCTIONS_RTC_HEIGHT = "100";
	private static final String INSTRUCTIONS_RTC_WIDTH = "98%";

	static {
		// Each key is registered both ways so getPropertyId and getTypeKey stay inverse;
		// PROPERTY_SELECTION_LIST has no key here, so getTypeKey returns null for it and
		// getPropertyId is never asked for it.
		propertyIds.put("type.text.short", new Integer(PROPERTY_SHORT_TEXT)); //$NON-NLS-1$
		typeKeys[PROPERTY_SHORT_TEXT] = "type.text.short"; //$NON-NLS-1$
		propertyIds.put("type.text.long", new Integer(PROPERTY_LONG_TEXT)); //$NON-NLS-1$
		typeKeys[PROPERTY_LONG_TEXT] = "type.text.long"; //$NON-NLS-1$
		propertyIds.put("type.integer", new Integer(PROPERTY_INTEGER)); //$NON-NLS-1$
		typeKeys[PROPERTY_INTEGER] = "type.integer"; //$NON-NLS-1$
		propertyIds.put("type.date", new Integer(PROPERTY_DATE)); //$NON-NLS-1$
		typeKeys[PROPERTY_DATE] = "type.date"; //$NON-NLS-1$
		propertyIds.put("type.reference", new Integer(PROPERTY_ITEM_REF)); //$NON-NLS-1$
		typeKeys[PROPERTY_ITEM_REF] = "type.reference"; //$NON-NLS-1$
        propertyIds.put("type.collection", new Integer(PROPERTY_COLLECTION)); //$NON-NLS-1$
        typeKeys[PROPERTY_COLLECTION] = "type.collection"; //$NON-NLS-1$
		propertyIds.put("type.image", new Integer(PROPERTY_IMAGE)); //$NON-NLS-1$
		typeKeys[PROPERTY_IMAGE] = "type.image"; //$NON-NLS-1$
		propertyIds.put("type.file", new Integer(PROPERTY_FILE)); //$NON-NLS-1$
		typeKeys[PROPERTY_FILE] = "type.file"; //$NON-NLS-1$
		propertyIds.put("type.real", new Integer(PROPERTY_REAL)); //$NON-NLS-1$
		typeKeys[PROPERTY_REAL] = "type.real"; //$NON-NLS-1$
		propertyIds.put("type.boolean", new Integer(PROPERTY_BOOLEAN)); //$NON-NLS-1$
		typeKeys[PROPERTY_BOOLEAN] = "type.boolean"; //$NON-NLS-1$
	}

	/**
	 * Construct a client that creates a new content type in the given
	 * container.
	 */
	private ContentTypeClient( Session session, Folder container )
		throws DataException, ContentSecurityException {

		this( new ContentTypeEditor( session, container ) );
	}

	/**
	 * Construct a client that edits the given content type.
	 */
	private ContentTypeClient( Session session, ContentType contentType )
		throws DataException, ContentSecurityException {

		this( new ContentTypeEditor( session, contentType ) );
	}


	/**
	 * Wraps the given editor and sets an error message when the type's portal
	 * document identifier no longer exists.
	 */
	ContentTypeClient( ContentTypeEditor editor ) {
		super( editor );

		try {
			// A missing identifier only sets a warning message; the client is still built, and a
			// lookup failure is logged without a message.
			if( !getSession().getSite().getPortalToolbox().hasPortalOtherTypeMapIdentifier(editor.getEdits().portalDocIdentifier) ) {
				message = StringResource.get( "ContentTypePortalDocumentNotFound" );
				// Message type 2 is shown to the page alongside the warning text.
				messageType = 2;
			}
		} catch( DataException de ) {
			LOG.error("Could not verify that the portal document identifier still exists", de);
		}
	}

	/**
	 * Returns the %ContentTypePage% object for the current user's session.
	 */
 	public static ContentTypePage getContentTypePage(
		HttpServletRequest request, HttpServletResponse response ) {

		return (ContentTypePage)PortalClient.getHttpPage( factory, request, response );
	}

	/**
	 * Gather state from the submitted content item form and use it to populate
	 * the current edits's properties.  The ContentTypeEdits object is _not_
	 * transactificated.  Call the save edits method on the editor to do that.
	 */
	protected boolean updateState( HttpServletRequest request, HttpServletResponse response ) {

		if( !super.updateState( request, response ) ) return false;

		// A client that is not editing and was not editing on the previous form keeps its edits
		// untouched, so a read-only view never overwrites them with blank parameters.
		if( !editor.amEditing() && !wasEditing )
			return( true );

		ContentTypeEdits edits = ((ContentTypeEditor)editor).getEdits();
		edits.name = PortalClient.getStringParameter( request, "typename" ); //$NON-NLS-1$
		// An absent "indexprop" yields -1, which leaves the current auto insert index unchanged
		// rather than resetting it.
		int autoInsertIndex = HttpClient.getIntParameter( request, "indexprop", -1 ); //$NON-NLS-1$
		if( autoInsertIndex != -1 )
			edits.autoInsertPropertyIndex = autoInsertIndex;
		edits.instructions = PortalClient.getStringParameter( request, "typeinstructions" ); //$NON-NLS-1$
		// An absent "ptIdentifier" passes -1 through to the edits.
		edits.setSelectPortalDocIdentifier( HttpClient.getIntParameter( request, "ptIdentifier", -1 ) );
		((ContentTypeEditor)editor).updateEdits( edits );

		// The changed flag is taken from the form each time, so it survives round trips only
		// because the page posts it back.
		changed = HttpClient.getBooleanParameter( request, "changed" ); //$NON-NLS-1$
		return( true );
	}

//=============================================================================
// Action Execution
//=============================================================================

	/**
	 * Given an action, update the associated page according to the item client
	 * instructions.  We handle several actions here, so in order to make the
	 * routine safer, we also use try/catch to insure that unexpected exceptions
	 * are handled cleanly.
	 */
	protected boolean executeActions( HttpServletRequest request, HttpServletResponse response ) {

		int actionId = HttpClient.getActionId( request );

		try {
			// Confirming first means an action submitted from a form that was editing is applied
			// against a still-held edit session.
			if( wasEditing )
				editor.confirmEditing();
			// The position parameter is parsed only for the property position actions, so a
			// request without a numeric "ppos" fails only for those actions.
			int pos = -1;
			switch( actionId ) {
				case ACTION_MOVE_PROPERTY_UP:
				case ACTION_MOVE_PROPERTY_DOWN:
				case ACTION_DELETE_PROPERTY:
				case ACTION_MOVE_PROPERTY_TOP:
				case ACTION_MOVE_PROPERTY_BOTTOM:
					pos = Integer.parseInt(request.getParameter("ppos") ); //$NON-NLS-1$
			}
			switch( actionId ) {
				case ACTION_SAVE:
				case ACTION_SAVE_AND_CLOSE:
					((ContentTypeEditor)editor).saveEdits();
					saved = true;
					changed = false;
					if( actionId == ACTION_SAVE_AND_CLOSE )
						close();
					return true;
				case ACTION_CANCEL:
					((ContentTypeEditor)editor).cancelEdits();
					changed = false;
					close();
					return true;
				case ACTION_MOVE_PROPERTY_UP:
					((ContentTypeEditor)editor).movePropertyUp(pos);
					changed = true;
					return true;
				case ACTION_MOVE_PROPERTY_DOWN:
					((ContentTypeEditor)editor).movePropertyDown(pos);
					changed = true;
					return true;
				case ACTION_DELETE_PROPERTY:
					((ContentTypeEditor)editor).deleteProperty(pos);
					changed = true;
					return true;
				case ACTION_MOVE_PROPERTY_TOP:
					((ContentTypeEditor)editor).movePropertyTop(pos);
					changed = true;
					return true;
				case ACTION_MOVE_PROPERTY_BOTTOM:
					((ContentTypeEditor)editor).movePropertyBottom(pos);
					changed = true;
					return true;
                case ACTION_SET_AUTO_INSERT_ITEM:
					{
					// The item id arrives in the parameter named "param0".
					String itemId = request.getParameter( "param" + 0 );
					((ContentTypeEditor)editor).setAutoInsertItem(itemId);
					}
					return true;
                case ACTION_REMOVE_AUTO_INSERT_ITEM:
					((ContentTypeEditor)editor).removeAutoInsertItem();
					return true;
				case ACTION_DELETE_PROPERTIES:
               {
                  // getParameterValues returns null when no checkbox was ticked; the action then
                  // does nothing and leaves the changed flag as it was.
                  String[] positions = request.getParameterValues( "selectprop" );
                  if( positions != null )
                  {
	                  int length = positions.length;
					  ArrayList posList = new ArrayList(length);
					  for( int i=0; i<length; ++i )
			    		posList.add(new Integer(positions[i]));
						((ContentTypeEditor)editor).deleteProperties( posList );
						changed = true;
                  }
               }
                  return true;
			    case ACTION_CHANGE_PORTAL_DOCUMENT_IDENTIFIER:
			    	((ContentTypeEditor)editor).initPortalDocumentIdentifiers();
			    	return true;
			}
			// Action ids not handled here, including any unknown id, fall through to the
			// superclass.
			return super.executeActions( request, response );
		} catch( DataException e ) {
			message = e.getMessage();
			return( true );
		} catch( PropertyValueException e ) {
			message = StringResource.get( "ContentTypePropertyValueError", e.getPropertyName() );
			return( true );
		} catch( Exception e ) {
			message = StringResource.get("ContentTypeGeneralFailure"); //$NON-NLS-1$
			LOG.error( message, e );
			return( true );
		}
	}

	/**
	 * Update the UI component, the Page, to render the property list associated
	 * with the current content type.
	 */
	protected boolean updatePage() {
		return updatePage( new ContentTypePage( this ) );
	}

	/**
	 * Update the named page based on the content of the current item using the
	 * given page.  Execution logic is:
	 * <p><ol>
	 * <li>super.updatePage()
	 * <li>Inspect the editor to get the edits
	 * <li>Map the edits onto the page
	 * <li>Store the current page with the client
	 * </ol><p>
	 */
	protected boolean updatePage( ContentTypePage page ) {

		try {
			if( !super.updatePage( page ) )
				return( false );

			ContentTypeEditor typeEditor = (ContentTypeEditor)editor;

			page.path = "\n";
			List pathItems = typeEditor.getPath();
			// Each folder adds roughly thirty characters of script, so the buffer is sized from
			// the path length; for three folders it starts at 90.
			StringBuffer pathBuf = new StringBuffer( 30*pathItems.size() );
			Iterator path = pathItems.iterator();
			int level = 0;
			while( path.hasNext() ) {
				Folder folder = (Folder)path.next();
				// Each folder becomes one AddPath call with its quoted name and its depth, e.g.
				// AddPath("Root",0);AddPath("Docs",1); for a two-folder path.
				pathBuf.append( "AddPath(" ).append( JavaScript.createJSString( folder.getName() ) ).append( "," ).append( level++ ).append( ");" );
			}
			page.path = pathBuf.toString();

			ContentTypeEdits edits = typeEditor.getEdits();

			page.typeId = typeEditor.getId();
			page.name = edits.name;
			page.containerId = typeEditor.getContainer().getUniqueId().uniqueString();
			// One extra slot holds the item-name entry added ahead of the ordinary properties.
			page.propertyList = new ArrayList(edits.propertyList.size()+1);

			//Add item-name as the first property listed.
			page.propertyList.add(new PropertyUiItem(edits.itemNameProperty, ITEM_NAME_PROPERTY_INDEX));

			for( int index = 0; index < edits.propertyList.size(); index++ )
			{
				ContentTypeEdits.Property property = (ContentTypeEdits.Property)edits.propertyList.get(index);
				PropertyUiItem uiProp = new PropertyUiItem(property, index);
				page.propertyList.add(uiProp);
			}
			page.permitHidden = getSession().getUser().hasPermission( typeEditor.getContainer(), Permission.HIDDEN_FOLDERS );
			Template template = ((ContentTypeEditor)editor).getTemplate();

			if( template != null ) {
				page.templateName = template.getName();
				page.templateId = template.getUniqueId().uniqueString();
				page.publishable = template.isCompletePage();
			} else {
				// With no template the page gets empty strings rather than nulls and is never
				// publishable.
				page.templateName = "";
				page.templateId = "";
				page.publishable = false;
			}

			// The auto insert fields are only set when an item is chosen; otherwise they keep the
			// page defaults.
			if( edits.autoInsertItem != null ) {
				page.autoInsertItemId = edits.autoInsertItem.getUniqueId().uniqueString();
				page.autoInsertItemName = edits.autoInsertItem.getName();
				page.autoInsertPropertyIndex = edits.autoInsertPropertyIndex;
				page.autoInsertListProperties = new ArrayList();
				Iterator iter = edits.autoInsertProperties.iterator();
				while( iter.hasNext() )
					page.autoInsertListProperties.add( ((StructuredType.Property)iter.next()).getName() );
			}

			initializeRTC( instructionsRTC, edits.instructions, INSTRUCTIONS_RTC_HEIGHT, INSTRUCTIONS_RTC_WIDTH );
			page.instructionsRTC = instructionsRTC;
			page.portalDocIdentifiers = edits.portalDocIdentifiers;
			page.selectedPortalDocIdentifier = edits.portalDocIdentifier;

			this.page = page;
			return( true );
        } catch( DataException e ) {
            // Data failures while building the page are rethrown unchecked, unlike the action
            // path, which turns them into messages.
            throw new ContentRuntimeException( "com.lansadex.content.client.http.ContentTypeClient.updatePage(): Unexpected exception: " + e ); //$NON-NLS-1$
        }
	}

//=============================================================================
// Protected Utilities
//=============================================================================

	/**
	 * Given an internal property type key, return the associated property type id.
	 */
	protected static int getPropertyId( String key ) {
		// An unknown key makes get return null and the unboxing throws NullPointerException.
		return ((Integer)propertyIds.get( key )).intValue();
	}

	/**
	 * Given a content manager property type id, return the internal type key.
	 */
	protected static String getTypeKey( int id ) {
		// Ids outside 0 to PROPERTY_MAX_VALUE throw ArrayIndexOutOfBoundsException.
		return typeKeys[id];
	}

	/**
	 * Given a property type id, return the localized type string.
	 */
	protected static String getTypeString( int id ) {

		switch( id ) {
	        case PROPERTY_SHORT_TEXT:	return StringResource.get("PropertyTypeShortText");
	        case PROPERTY_LONG_TEXT:	return StringResource.get("PropertyTypeLongText");
	        case PROPERTY_INTEGER:		return StringResource.get("PropertyTypeInteger");
	        case PROPERTY_DATE:			return StringResource.get("PropertyTypeDate");
	        case PROPERTY_ITEM_REF:		return StringResource.get("PropertyTypeItemRef");
	        case PROPERTY_COLLECTION:   return StringResource.get("PropertyTypeCollection");
	        case PROPERTY_IMAGE:        return StringResource.get("PropertyTypeImage");
	        case PROPERTY_FILE:         return StringResource.get("PropertyTypeFile");
	        case PROPERTY_SELECTION_LIST: return StringResource.get("PropertyTypeEnumeration");
	        case PROPERTY_REAL:         return StringResource.get("PropertyTypeDouble");
	        case PROPERTY_BOOLEAN:      return StringResource.get("PropertyTypeBoolean");
	    }
	    // Ids with no case here yield null.
	    return null;
	}

    /**
     * Initialize the given RichTextControl using the given parameters.
     */
    static void initializeRTC(JSRichTextControl rtc, String initialValue, String height, String width) {
        rtc.setInitialValue( initialValue );
        rtc.setHeight( height );
        rtc.setWidth( width );

        // The array holds exactly the 25 toolbar entries placed below: twelve on the first row and
        // thirteen on the second.
        JSToolbarItem[] items = new JSToolbarItem[25];
        int col = 0;
        int row = 0;
        int index=-1;

        // index starts at -1 so the pre-increment fills slot 0 first; col counts the column within
        // the current row.
        items[++index] = JSRichTextControl.getFontNameSelect();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getFontSizeSelect();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = new JSToolbarDivider();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getForegroundColorPickerButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getBackgroundColorPickerButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = new JSToolbarDivider();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getBoldButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getItalicButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getUnderlineButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = new JSToolbarDivider();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        // The source and display mode buttons are aligned right so they sit apart from the
        // formatting controls on the first row.
        items[++index] = JSRichTextControl.getFormatSourceButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.RIGHT );

        items[++index] = JSRichTextControl.getDisplayModeButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.RIGHT );

        // Column resets and the row advances so the following buttons start a second toolbar row.
        col=0; ++row;

        items[++index] = JSRichTextControl.getOutdentButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getIndentButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = new JSToolbarDivider();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getOrderedListButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getUnorderedListButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getJustifyLeftButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getJustifyCenterButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getJustifyRightButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = new JSToolbarDivider();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getAddLinkButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getRemoveLinkButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = new JSToolbarDivider();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        items[++index] = JSRichTextControl.getRefreshButton();
        items[index].setXIndex( col++ );
        items[index].setYIndex( row );
        items[index].setAlign( JSHorizontalAlignment.LEFT );

        rtc.getToolbar().setButtons(items);
    }

//=============================================================================
// Static UI Property Item helper Class
//=============================================================================

    /**
     * The ui property item holds the display data of one content type
     * property for use by the JSPs.
     */
    public static class PropertyUiItem {
    	public int index;

    	public String name;
    	public String displayName;
    	public String description;
    	public int maxLength;
    	public int propType;
    	public String propTypeName;

    	public boolean isRequiredToPublish;
     	public boolean isRequiredToCheckIn;

    	public PropertyUiItem(ContentTypeEdits.Property property, int index) {

    		this.index = index;
    		this.name = property.name;
    		this.displayName = property.displayName;
    		// A null description becomes an empty string so the JSPs never see null.
    		this.description = "";
    		if(property.description != null)
    			this.description = property.description;
    		this.maxLength = property.maxLength;

    		// Enumeration properties are identified by their class because their type key is not
    		// in the lookup table.
    		if( property instanceof ContentTypeEdits.EnumProperty )
    			this.propType = PROPERTY_SELECTION_LIST;
    		else
    			this.propType = getPropertyId( property.type );
    		this.propTypeName = getTypeString( propType );

    		this.isRequiredToPublish = property.isRequiredToPublish;
    		this.isRequiredToCheckIn = property.isRequiredToCheckIn;
    	}
    }

    /**
     * The item-name pseudo property uses this index to stay distinct from any real position.
     */
    public static final int ITEM_NAME_PROPERTY_INDEX = Integer.MAX_VALUE;



//=============================================================================
// Public Items Factory Class
//=============================================================================

	/**
	 * Custom client factory for weblets and JSP pages used by the ContentType
	 * controls and dialogs to initialize their parameters.
	 * <p><ol>
	 * <li>If the edit request arrives with a content type id parameter named
	 * 'ctid' then this client creates a new content type editor, accessed
	 * through the client instance.
	 * <li>Otherwise a new content type definition is created in the container
	 * whose id is submitted with the request.
	 * <li>Initializes the client's rich text control.
	 * </ol><p>
	 */
	protected static class ContentTypeClientFactory extends PortalClient.PortalClientFactory {

		/**
		 * Create a new content type client object using the given session and
		 * HTTP request/response parameters.
		 */
		public HttpClient createHttpClient( HttpServletRequest request, HttpServletResponse response )
			throws ContentException, DataException, DoesNotExistException, ContentSecurityException {

			Session session = getSession( request, response );
			String contentTypeId = request.getParameter( "ctid" ); //$NON-NLS-1$
			String containerId = request.getParameter( "fid" ); //$NON-NLS-1$
			ContentTypeClient client = constructContentTypeClient( session, contentTypeId, containerId );

			// The helper takes the editing state at creation time, after the constructor may have
			// set a not-editing message.
			client.uiHelper = new CIEditorUiHelper( request, response,
				client.editor.amEditing(), StringResource.getContextLocale() );
			client.instructionsRTC = new JSRichTextControl();
			client.uiHelper.initializeRichTextControl(
				client.instructionsRTC,
				"RTEtypeinstructions",
				"ContainerRTEtypeinstructions",
				"typeinstructions",
				"aform" );

			return client;
		}

		protected ContentTypeClient constructContentTypeClient(
			Session session, String contentTypeId, String containerId ) throws DataException {

			Site site = session.getSite();
			ContentTypeClient client;

			// A type id means editing an existing type; otherwise the container id from "fid" is
			// used to create a new one.
			if( contentTypeId != null ) {
				ContentType contentType = (ContentType)site.getUniqueObject(
					site.makeUniqueId( contentTypeId ) );
				client = new ContentTypeClient( session, contentType );
				// When the type cannot be edited, message type 3 is set and the text chosen by the
				// editor's reason code, with any code beyond 0 and 1 getting the generic message.
				if( !client.editor.amEditing() ) {
					client.message = ""; //$NON-NLS-1$
					client.messageType = 3;
					switch( client.editor.getNotEditingReason() ) {
						case 0:
							client.message = client.editor.getNotEditingMessage();
							break;
						case 1:
							client.message = StringResource.get("ContentTypePermissionDenied"); //$NON-NLS-1$
							break;
						default:
							client.message = StringResource.get("ContentTypeNotEditing"); //$NON-NLS-1$
							break;
					}
				}
			} else {
				Folder container = (Folder)site.getUniqueObject(
					site.makeUniqueId( containerId ) );
				client = new ContentTypeClient( session, container );
			}
			return( client );
		}

		public HttpPage createHttpPage( String message ) {
			return new ContentTypePage( message );
		}

		/**
		 * Always returns true so the page is reloaded/rebuilt on every request.
		 */
		public boolean forceRefresh() {
			// Always true so the page is rebuilt on every request rather than reused.
			return true;
		}
	}


}
