/*
 * Drives the HTTP editor for one property of a content type: a property not yet in the type, an
 * existing entry of the type's property list, or the type's item-name property. The factory builds
 * the client on a GET that names the parent type client ("ctcid") and an optional "propIndex",
 * then attaches the UI helper and the description rich-text control. On later requests updateState
 * copies the posted tab's fields into the working property, executeActions handles finish,
 * selection-list and portal-mapping actions, and updatePage copies the property into a fresh page
 * for the view. The parent editor's edits receive the property only when saveProperty runs on
 * finish.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.app.ContentTypeEditor;
import com.lansadex.content.app.ContentTypeEdits;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.PortalPropertyEntry;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.jscontrols.form.JSRichTextControl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet interpreter for Property pages of Content Type editor.
 *           <br>
 * Supports editing of both itemName property and controlled vocabulary/selection list properties.
 *           <br>
 */
public class ContentTypePropertyClient extends PortalClient
  implements ContentItemEditorClient
{
  /**
   * Values of the "ct" request parameter; updateState uses them to tell which tab's form was
   * posted.
   */
  public static class Page
  {
    public static final String GENERAL  = "gn";
    public static final String ADVANCED = "dv";
  }

  /**
   * Used for a property not yet in the type: the working property starts blank from
   * getNewProperty, and the editor's mappable portal property list is prepared before any page is
   * built.
   */
  private ContentTypePropertyClient(Application app, ContentTypeClient client)
  {
    super(app);

    contentTypeClient = client;
    property = getNewProperty();

    ((ContentTypeEditor)contentTypeClient.getApplication()).initMappablePortalPropertiesList();
  }

  // this constructs a ContentTypePropertyClient for editing an existing property.
  //
  private ContentTypePropertyClient(Application app, ContentTypeClient client, int propIndex)
  {
    // The Integer.MAX_VALUE index selects the item-name property; any other index is a position in
    // the edits' property list.
    super(app);

    contentTypeClient = client;

    ContentTypeEdits edits = ((ContentTypeEditor)client.getApplication()).getEdits();

    if ( propIndex == Integer.MAX_VALUE)
    {
      property = edits.itemNameProperty;
      // The item-name branch skips initMappablePortalPropertiesList, since canMapToPortalProperty
      // is always false for it.
      isItemNameProperty = true;
    }
    else
    {
      property = (ContentTypeEdits.Property)edits.propertyList.get(propIndex);
      ((ContentTypeEditor)contentTypeClient.getApplication()).initMappablePortalPropertiesList();
    }
  }

  /**
   * Registered once in the static factory field and reached through getHttpPage.
   */
  protected static class ContentTypePropertyClientFactory extends PortalClientFactory
  {
    public HttpClient createHttpClient(HttpServletRequest request,
                                       HttpServletResponse response)
      throws ContentException, DataException, DoesNotExistException,
             ContentSecurityException
    {
      ContentTypePropertyClient client = null;

      Session session = getSession(request, response);

      String ctcid = PortalClient.getParameter(request, "ctcid");
      // The value is -1 when absent, meaning a new property. Integer.MAX_VALUE means the item-name
      // property, and any other value indexes the type's property list.
      int propIndex = PortalClient.getIntParameter(request, "propIndex", -1);

      if ((ctcid != null) && (request.getMethod().equals("GET")))
      {
        client = constructContentTypePropertyClient(session, ctcid, propIndex);
      }

      // tie the UI utilities to the client
      //
      client.uiHelper = new CIEditorUiHelper(request, response,
         ((ContentTypeEditor)client.contentTypeClient.getApplication()).amEditing(),
         StringResource.getContextLocale());

      // initialize the description RTC
      //
      client.descriptionRTC = new JSRichTextControl();
      // Binds the control to the pdesc field of aform, the same field updateState reads as the
      // property description.
      client.uiHelper.initializeRichTextControl(client.descriptionRTC,
         "RTEpdesc", "ContainerRTEpdesc", "pdesc", "aform");

      return client;
    }

    /**
     * Looks up the parent type client by id through Client.get and chooses the constructor from
     * propIndex. Each property client gets its own Application built on the session.
     */
    protected ContentTypePropertyClient constructContentTypePropertyClient (
      Session session, String ctcid, int propIndex)
      throws DoesNotExistException, DataException
    {
      ContentTypeClient client = (ContentTypeClient)Client.get(ctcid);
      ContentTypePropertyClient ctpClient;

      if (propIndex == -1)
        ctpClient = new ContentTypePropertyClient(new Application(session), client);
      else
        ctpClient = new ContentTypePropertyClient(new Application(session), client, propIndex);

      return ctpClient;
    }

    /**
     * A page created from a label alone is always the plain property page, never the enum variant.
     */
    public HttpPage createHttpPage(String label)
    {
      return new ContentTypePropertyPage(label);
    }
  } //class ContentTypePropertyClientFactory

  public static ContentTypePropertyPage getContentTypePropertyPage(HttpServletRequest request,
                                                                   HttpServletResponse response)
  {
    return (ContentTypePropertyPage)getHttpPage(factory, request, response);
  }

  /**
   * Returns false only when the superclass update fails. In read-only mode the working property is
   * left untouched.
   */
  protected boolean updateState(HttpServletRequest request,
                                HttpServletResponse response)
  {
    if (!super.updateState(request, response))
      return false;

    // Only update properties if editing...
    if (!((ContentTypeEditor)contentTypeClient.getApplication()).amEditing())
      return true;

    // The "ct" value names the posted tab; a value other than GENERAL or ADVANCED changes nothing.
    String pageStr = request.getParameter("ct");

    if (pageStr.equals(Page.GENERAL))
    {
      // update displayName,description
      property.displayName = getStringParameter(request, "pdisplay");
      property.description = getStringParameter(request, "pdesc");

      // The item-name property takes only a display name and description; its name, limits and
      // type stay as they are.
      if (isItemNameProperty)
        return true;

      // update property name, max length, required publish, required check in,
      //this information is dependent on JSP to get the values from correct form

      property.name = getStringParameter(request, "pname");

      property.isNew = property.isNew;

      // maxLength is overwritten only when pmaxlen is posted, so a form without that field keeps
      // the old limit. The default read is 0, which getDefaultValuePropertyType treats as no
      // limit.
      if (request.getParameter("pmaxlen") != null)
        property.maxLength = HttpClient.getIntParameter(request, "pmaxlen", 0);

      property.isRequiredToPublish = HttpClient.getBooleanParameter(request, "reqPub");
      property.isRequiredToCheckIn  = HttpClient.getBooleanParameter(request, "reqCI");

      String ltFormat = getStringParameter(request, "longtextformat");

      // A missing longtextformat keeps the current rich-text flag; any posted value other than
      // "rich" turns the flag off.
      if (ltFormat != null)
        property.isRichText = ltFormat.equals("rich");

      // update property type, if property is not enum type
      //
      if (property instanceof ContentTypeEdits.EnumProperty)
      {
        String enumFormat = getStringParameter(request, "enumformat");

        boolean multi = (enumFormat != null) && enumFormat.equals("multi");

        ((ContentTypeEdits.EnumProperty)property).multi = multi;
      }
      else
      {
        int propTypeId = HttpClient.getIntParameter(request, "ptype");

        // type id 8 is the enum type
        if (propTypeId != 8)
        {
          String type = ContentTypeClient.getTypeKey(propTypeId);

          if ( ! type.equals(property.type) )
          {
            property.type = type;

            // the type changed, so the old default value no longer applies
            property.defaultValue.value = null;
          }
        }
      }
    }
    else if (pageStr.equals(Page.ADVANCED))
    {
      // update default value
      //
      try
      {
        // The default value is parsed against the type object: the type key string, or the
        // selection list object for an enum property.
        Object typeObj = getTypeObject(property, session);

        property.defaultValue =
          ContentItemPortalClient.updateEditsProperty(request, typeObj,
              0, property.defaultValue);
      }
      catch ( DataException pe )
      {
        // A failure here is only logged, so the previous default value is kept and the request
        // goes on.
        LOG.error("Failed to update edits with default value", pe );
      }

      // The value is 0 when absent. saveProperty clears the mapping again if the property's type
      // cannot be mapped.
      property.portalPropertyId =
          HttpClient.getIntParameter(request, "portalPropertyId", 0);

      property.allowToSetAsCardProperty =
          HttpClient.getBooleanParameter(request, "setAsCardProp", false);

    }

    return true;
  }

  protected boolean executeActions(HttpServletRequest request,
                                   HttpServletResponse response)
  {
    // Every case below returns true, including failures; the failure text is left in message for
    // the page to show.
    int action = getActionId(request);

    try
    {
      switch(action)
      {
        case ACTION_FINISH:

          // If saveProperty throws, close is skipped and the client stays open with the error
          // message set.
          saveProperty();

          close();

          return true;

        case ACTION_SET_SELECTION_LIST:
        {
          String selectionListId = request.getParameter("param0");
          String selectionListName = getStringParameter(request, "param1");
          boolean multi = false;

          if ( property instanceof ContentTypeEdits.EnumProperty)
            multi = ((ContentTypeEdits.EnumProperty)property).multi;

          // The new enum property keeps the old id, name, display name and description, and takes
          // the chosen list from param0 (id) and param1 (name). The multi flag carries over only
          // if the property was already an enum; every other setting comes from the fixed
          // arguments here, not from the old property.
          ContentTypeEdits.EnumProperty prop =
             new ContentTypeEdits.EnumProperty(
                     property.id, property.name, property.displayName,
                     property.description, selectionListId, selectionListName,
                     multi, true, false, false, null, -1, false);

          property = prop;
          return true;
        }

        case ACTION_MAP_PORTAL_PROPERTY:
        {
          setPortalPropertyId( HttpClient.getIntParameter(
                              request, "portalPropertyId", 0));
          return true;
        }

        default:

          // Actions on the default value's controls run against property.defaultValue; any other
          // action goes to the superclass.
          if ( ContentItemPortalClient.isPropertyAction(action) )
          {
            ContentItemPortalClient.executePropertyAction(request, response,
               property.defaultValue, action, session.getSite());
            return true;
          }

          return super.executeActions(request, response);
      }
    }
    catch (DataException de)
    {
      // A data error shows its own message, while any other exception shows a generic text and is
      // logged only at debug level.
      message = de.getMessage();
      return true;
    }
    catch (Exception de)
    {
      message = StringResource.get("ContentTypeGeneralFailure");
      LOG.debug("Unexpected Content Type Failure", de);
      return true;
    }
  }

  protected void setPortalPropertyId(int portalPropertyId)
  {
    property.portalPropertyId = portalPropertyId;
  }

  /**
   * The item-name property replaces edits.itemNameProperty. Any other property replaces the
   * propertyList entry with the same id, or is added as new when it has no id or no entry matches.
   * For example, with entry ids a, b, c and property.id b, propIndex becomes 1 and
   * replaceProperty(property, 1) runs.
   */
  protected void saveProperty()
    throws DataException
  {
    int propIndex = -1;

    ContentTypeEditor editor = (ContentTypeEditor)contentTypeClient.getApplication();

    // update changes to itemNameProperty
    //
    if (isItemNameProperty)
    {
      ContentTypeEdits edits = editor.getEdits();

      edits.itemNameProperty = property;

      editor.updateEdits(edits);
    }
    else
    {
      // edit the existing property
      //
      if (property.id != null)
      {
        List properties = editor.getEdits().propertyList;

        for (int i = 0; i < properties.size(); i++)
        {
          ContentTypeEdits.Property editsProp =
             (ContentTypeEdits.Property)properties.get(i);

          if (property.id.equals(editsProp.id))
          {
            // found the property that we need to overwrite
            //
            propIndex = i;
            break;
          }
        }
      }

      if ( ! canMapToPortalProperty() )
      {
        // Clears any portal mapping and card flag left on a property whose type is no longer
        // mappable, for example after a type change in updateState.
        property.portalPropertyId = 0;
        property.allowToSetAsCardProperty = false;
      }

      // inserting a new property into ContentTypeEdits
      //
      if (propIndex == -1)
      {
        editor.addNewProperty(property);
      }
      else
      {
        editor.replaceProperty(property, propIndex);
      }
    }
  }

  /**
   * Builds a new page on every call. The enum variant is chosen by the property's class and also
   * gets the selection list name and multi flag.
   */
  protected boolean updatePage()
  {
    ContentTypePropertyPage page;

    if (property instanceof ContentTypeEdits.EnumProperty)
    {
      page = new ContentTypeEnumPropertyPage(this);
      // Uses the same enum type id that updateState leaves alone.
      page.typeId = 8;

      ContentTypeEdits.EnumProperty prop =
        (ContentTypeEdits.EnumProperty)property;

      ((ContentTypeEnumPropertyPage)page).enumName = prop.enumName;
      ((ContentTypeEnumPropertyPage)page).isMultiSelect = prop.multi;
    }
    else
    {
      page = new ContentTypePropertyPage(this);
      page.typeId = ContentTypeClient.getPropertyId(property.type);
    }

    // If the superclass rejects the page, this.page is left as it was.
    if (!super.updatePage(page))
      return false;

    page.amEditing = ((ContentTypeEditor)contentTypeClient.getApplication()).amEditing();
    page.isNew = property.isNew;
    page.name = property.name;
    page.displayName = property.displayName;
    page.isRequiredToPublish = property.isRequiredToPublish;
    page.isRequiredToCheckIn = property.isRequiredToCheckIn;
    page.maxLength = property.maxLength;
    page.isRichText = property.isRichText;
    page.isItemNameProperty = isItemNameProperty;

    page.canMapToPortalProperty = canMapToPortalProperty();
    if ( page.canMapToPortalProperty )
    {
      // A stored id that no longer resolves to a portal property leaves the mapped fields at their
      // empty defaults.
      if ( property.portalPropertyId > 0 )
      {
        PortalPropertyEntry portalProperty =
          ((ContentTypeEditor)contentTypeClient.getApplication()).getPortalProperty(property.portalPropertyId);

        if ( portalProperty != null )
        {
          page.mappedPortalPropertyId = Integer.toString(property.portalPropertyId);
          page.mappedPortalPropertyName = portalProperty.getPropertyName();
          page.mappedPortalPropertyType = portalProperty.getType();
        }
      }

      // The list excludes portal properties that other properties of this type already map.
      page.mappablePortalPropertyIds = getPropertyIdsString();
      page.allowToSetAsCardProp = property.allowToSetAsCardProperty;
    }

    // A data error while loading the container id or the default value is logged, and the page is
    // still stored with those fields possibly unset.
    try
    {
      page.containerId = ((ContentTypeEditor)contentTypeClient.getApplication()).getContainer().getUniqueId().uniqueString();

      uiHelper.locale = StringResource.getContextLocale();

      // initialize description RTC
      //
      ContentTypeClient.initializeRTC(descriptionRTC,
          property.description,
          DESCRIPTION_RTC_HEIGHT, DESCRIPTION_RTC_WIDTH);

      page.descriptionRTC = descriptionRTC;

      // populate default value, if any
      //
      ContentItemPortalEditor.Property propertyType = getDefaultValuePropertyType( property, session);

      // Position 0 is the default value slot; the ContentItemEditorClient callbacks below ignore
      // the position they are given.
      page.defaultValue = uiHelper.getPropertyUiItem(propertyType, property.defaultValue,
         DEFAULT_VALUE_PROPERTY_POSITION);

      // The default-value editor turns off WebDAV for file values and sets openUp to false for
      // date values.
      if ( page.defaultValue instanceof CIEditorUiHelper.FileUiItem)
        ((CIEditorUiHelper.FileUiItem)page.defaultValue).enableWebDav = false;

      else if ( page.defaultValue instanceof CIEditorUiHelper.DateUiItem)
        ((CIEditorUiHelper.DateUiItem)page.defaultValue).openUp = false;

    }
    catch ( DataException pe )
    {
      LOG.error("Unexpected Content Type Error", pe );
    }
    
    this.page = page;

    return true;
  }

  /**
   * Each free portal property is written as the prefix 36 followed by its object id, with commas
   * between entries. For example, free ids 5 and 9 give "36,5,36,9". Order follows the HashMap,
   * and the result is empty when the editor has no mappable properties.
   */
  protected String getPropertyIdsString()
  {
    StringBuffer strList = new StringBuffer("");

    Map mappablePortalProperties =
        ((ContentTypeEditor)contentTypeClient.getApplication()).getEdits().mappablePortalProperties;

    if (mappablePortalProperties != null)
    {
      // Works on a copy so that removing used entries leaves the editor's own map intact.
      Map portalProperties = new HashMap(mappablePortalProperties);

      removeUsedProperties(portalProperties);

      Iterator itr = portalProperties.values().iterator();

      while (itr.hasNext())
      {
        PortalPropertyEntry p = (PortalPropertyEntry)itr.next();

        // Add type value as a Portal (Plum tree) property.
        strList.append("36,");
        strList.append(p.getObjectId());

        if (itr.hasNext())
          strList.append(",");
      }
    }
    return strList.toString();
  }

  /**
   * The map is keyed by Integer portal property id, as the remove call shows. A property whose
   * name equals the working property's name counts as the current one and keeps its mapping
   * selectable; a property with a null name always has its id removed. Unmapped properties remove
   * key 0.
   */
  protected void removeUsedProperties(Map portalProperties)
  {
    ContentTypeEditor editor =
        (ContentTypeEditor)contentTypeClient.getApplication();

    List properties = editor.getEdits().propertyList;

    Iterator itr = properties.iterator();

    while (itr.hasNext())
    {
      ContentTypeEdits.Property p = (ContentTypeEdits.Property)itr.next();

      // skip the current property
      if ( (p.name == null) || ! p.name.equals(property.name) )
      {
        portalProperties.remove(new Integer(p.portalPropertyId));
      }
    }
  }

  /**
   * The item-name property never maps, an enum property always can, and any other property can
   * only if its type key is in mappablePropertyTypes.
   */
  protected boolean canMapToPortalProperty()
  {
    return ! isItemNameProperty &&
        ( property instanceof ContentTypeEdits.EnumProperty ||
          mappablePropertyTypes.contains(property.type) );
  }

  /**
   * An enum property resolves its enumId to the selection list object on the session's site; any
   * other property returns its type key string.
   */
  private static Object getTypeObject(ContentTypeEdits.Property property,
    Session session) throws DataException
  {
    if ( property instanceof  ContentTypeEdits.EnumProperty )
    {
      Site site = session.getSite();
      return site.getUniqueObject( site.makeUniqueId(
            ((ContentTypeEdits.EnumProperty)property).enumId ));
    }

    return property.type;
  }

  /**
   * Builds the descriptor the UI helper uses to render and parse the default value. Selection
   * lists get an enum descriptor with the multi flag, rich long text gets a JS-control descriptor
   * with a new rich-text control, and anything else gets a plain descriptor.
   */
  private static ContentItemPortalEditor.Property getDefaultValuePropertyType(
    ContentTypeEdits.Property property, Session session)
    throws DataException
  {
    Object type = getTypeObject(property, session);
    ContentItemPortalEditor.Property propertyType;

    if (type instanceof SelectionList)
    {
      propertyType =
        new ContentItemPortalEditor.EnumProperty();

      ((ContentItemPortalEditor.EnumProperty)propertyType).multi =
          ((ContentTypeEdits.EnumProperty)property).multi;
    }
    else
    {
      // Rich editing applies only to long text, so a short text property with isRichText set still
      // gets a plain descriptor.
      if ( property.type.equals("type.text.long") &&
           property.isRichText )
      {
        // use js control.
        //
        propertyType = new ContentItemPortalEditor.JSControlProperty();

        JSRichTextControl rtc = new JSRichTextControl();

        ((ContentItemPortalEditor.JSControlProperty)propertyType).control = rtc;
      }
      else
      {
        propertyType = new ContentItemPortalEditor.Property();
      }
    }

    propertyType.type = type;
    propertyType.name = StringResource.get("ContentTypePropertyLabelDefaultValue");
    // The label text comes from the same resource key that getContentItemName returns.
    propertyType.description = "";

    // for the current property, a maxLen of zero denotes no defined limit.
    propertyType.maxLength = (property.maxLength == 0)? null: new Integer(property.maxLength);
    propertyType.isRichText = property.isRichText;

    return propertyType;
  }

  /**
   * A new property starts as short text, which is a mappable type.
   */
  private static ContentTypeEdits.Property getNewProperty()
  {
    return new ContentTypeEdits.Property(null, "", "", "", 0,
      "type.text.short", true, false, false, null, true, -1, false);
  }

  // ************************************************************
  // ContentItemEditorClient methods, used for various resources
  // within Content Types. These are used to callback for the
  // implementation of actions.
  // ************************************************************
  public ContentItemEdits.Property getContentItemEditsProperty(int position)
  {
    // This client edits a single value, the default value, so each position-based callback ignores
    // position.
    return property.defaultValue;
  }

  public void setContentItemEditsProperty(ContentItemEdits.Property edits, int position)
  {
    property.defaultValue = edits;
  }

  public ContentItemPortalEditor.Property getContentItemEditsPropertyType(int position)
  {
    try
    {
      return getDefaultValuePropertyType( property, session);
    }
    catch (DataException e)
    {
      LOG.error("Failed to get property type", e);
      // Wraps the checked DataException so that it can leave this interface method.
      throw new ContentRuntimeException(e);
    }
  }

  public String getContentItemName(int position)
  {
    return StringResource.get("ContentTypePropertyLabelDefaultValue");
  }

  public String getContentItemId(int position)
  {
    return ((ContentTypeEditor)contentTypeClient.getApplication()).getId();
  }

  public ContentItem getContentItem(int position)
  {
    // No content item stands behind the default value, so this callback is not supported.
    throw new UnsupportedOperationException();
  }

  private static final Log LOG = LogFactory.getLog(ContentTypePropertyClient.class);

  private static final ContentTypePropertyClientFactory factory = new ContentTypePropertyClientFactory();
  /**
   * Type keys whose properties may map to portal properties; the static initializer below fills it
   * once.
   */
  private static Set mappablePropertyTypes;
  
  //= -----------------------------------------------------------------
  //=  Members
  //= -----------------------------------------------------------------  
  private ContentTypeClient contentTypeClient;
  /**
   * The working property edited across requests. It is replaced by a new object when a selection
   * list is chosen.
   */
  private ContentTypeEdits.Property property;
  /**
   * True only when the client was built with the Integer.MAX_VALUE index.
   */
  private boolean isItemNameProperty = false;
  private CIEditorUiHelper uiHelper;

  /**
   * Created and bound in the factory, then filled with the property description on each
   * updatePage.
   */
  private JSRichTextControl descriptionRTC;

  //= -----------------------------------------------------------------
  //=  Constants
  //= -----------------------------------------------------------------
  private static final String DESCRIPTION_RTC_HEIGHT = "200";
  private static final String DESCRIPTION_RTC_WIDTH  = "98%";

  // The position of the default value.
  //
  private static final int DEFAULT_VALUE_PROPERTY_POSITION = 0;

  //= -----------------------------------------------------------------
  //=  Constants
  //= -----------------------------------------------------------------
  public static final int ACTION_FINISH                  = 100;

  public static final int ACTION_SET_SELECTION_LIST      = 101;
  public static final int ACTION_MAP_PORTAL_PROPERTY     = 102;

  //= -----------------------------------------------------------------
  //=  Initializers
  //= -----------------------------------------------------------------
  static
  {
    mappablePropertyTypes = new HashSet();

    mappablePropertyTypes.add("type.boolean");
    mappablePropertyTypes.add("type.date");
    mappablePropertyTypes.add("type.integer");
    mappablePropertyTypes.add("type.real");
    mappablePropertyTypes.add("type.text.long");
    mappablePropertyTypes.add("type.text.short");
  }
}
