package com.lansadex.content.app;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.ContentTypeToolbox;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortalPropertyEntry;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataInvalidNameException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataNotEditingException;
import com.lansadex.content.search.ContentDocMaker;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//**************************************************************************
//**************************************************************************
//**************************************************************************

/**
 * A content type editor handles changes to one content type.
 */
public class ContentTypeEditor extends Editor
{
    //**************************************************************************
    //* Variables
    //**************************************************************************

    /**
     * The current container.
     */
    private Folder container;

    /**
     * The path from the root to the container.
     */
    private List path;

    /**
     * The content type toolbox.
     */
    private final ContentTypeToolbox toolbox;

    /**
     * The content type edits.
     */
    private ContentTypeEdits edits;

    /**
     * The property edits.
     */
    private List propertyEdits;

    /**
     * The item name property (manipulated separately).
     */
    private ContentType.ItemNameProperty itemNameProperty;

    //**************************************************************************
    //* Constructors
    //**************************************************************************

    /**
     * Construct a new content type.
     */
    public ContentTypeEditor(Session session, Folder container)
        throws DataException, ContentSecurityException
    {
        // Creating a new type requires DEFINITIONS permission on the target folder; a denied check
        // throws before any toolbox or data object is set up.
        super (session);

        // Check for DEFINITIONS permission.
        session.getUser().checkPermission(container, Permission.DEFINITIONS);

        // Set up the toolbox
        toolbox = getSite().getContentTypeToolbox();

        // Save the container.
        this.container = container;

        // Set the path to the container.
        initializePath();

        // Create the new content type.
        data = toolbox.createContentType();

        // Set up the edit values.
        initializeEdits();
    }

    /**
     * Edit an existing content type.
     */
    public ContentTypeEditor(Session session, ContentType type)
        throws DataException
    {
        // Editing an existing type never throws for missing permission or a lock; the editor is
        // still built and the refusal is recorded in reasonCode and reasonMessage.
        super (session);

        // Set up the toolbox
        toolbox = getSite().getContentTypeToolbox();

        // Set the path to the content folder.
        container = type.getContainer();
        // The container is taken from the type itself, so a type with no container gets an empty
        // path.
        initializePath();

        // Copy the content type.
        data = (ContentType) getUniqueObject(type);

        // Mark them for editing (if we can).
        if (!session.getUser().hasPermission((Folderable) data, Permission.DEFINITIONS))
        {
            // Reason code 1 marks a missing DEFINITIONS permission; the copy is then not put into
            // edit mode.
            reasonCode = 1;
        }
        else
        {
            try
            {
                // Edit mode is entered on the private copy from getUniqueObject, not on the
                // caller's object.
                data.edit();
            }
            catch (DataLockedException e)
            {
                // Reason code 0 marks a lock held elsewhere; the lock message is kept for display.
                reasonCode = 0;
                reasonMessage = e.getMessage();
            }
            catch (ContentException e)
            {
                // Other content errors are ignored.
            }
        }

        // Initialize the edit set.
        initializeEdits();
    }

    /**
     * Set up the path list.
     */
    private void initializePath() throws DataException
    {
        // Set up the path to the root.
        path = new ArrayList();
        // A null container leaves the path empty rather than failing.
        if (container != null)
        {
            Folder folder = container;
            // Walks up through getContainer until the root, then adds the root itself, so the root
            // is always the first entry once the list is reversed.
            while (!folder.isRoot())
            {
                this.path.add(folder);
                folder = folder.getContainer();
            }
            this.path.add(folder);
            // The climb collects innermost first, so reversing gives root-to-container order; for
            // root/a/b the list is [root, a, b].
            Collections.reverse(path);
        }
        // The list is exposed through getPath, so it is wrapped read-only to keep callers from
        // changing it.
        path = Collections.unmodifiableList(path);
    }

    /**
     * Initialize the edit set.
     */
    private void initializeEdits() throws DataException
    {
        // Reset the edits.
        edits = new ContentTypeEdits();

        // Set up the editable values.
        edits.name = ((Nameable) data).getName();
        // The item name property is held apart from the property list and written back separately
        // in saveEdits.
        edits.instructions = ((ContentType) data).getInstructions();
        itemNameProperty = ((ContentType) data).getItemNameProperty();
        // The item name edit carries no id, a localized fixed name, short-text type and no portal
        // id (-1); only its display name and description are copied back on save.
        edits.itemNameProperty = new ContentTypeEdits.Property(
            null,
            StringResource.get("ContentItemName"),
            itemNameProperty.getDisplayName(),
            itemNameProperty.getDescription(),
            0,
            "type.text.short",
            false,
            false,
            false,
            null,
            false,
            -1,
            false);

        // set the portal doc identifier attribute
        edits.portalDocIdentifier = (String)((ContentType)data).getKeyedAttribute(AttributeKeys.PORTAL_DOC_IDENTIFIER);

        // deal with the property list
        List propertyList = ((ContentType) data).getPropertyList();
        // edits.propertyList and propertyEdits are built in step and must stay index-aligned;
        // every add, move, replace and delete below changes both lists at the same position.
        int size = propertyList.size();
        edits.propertyList = new ArrayList(size);
        propertyEdits = new ArrayList(size);
        Iterator properties = propertyList.iterator();
        while (properties.hasNext())
        {
            StructuredType.Property property = (StructuredType.Property) properties.next();
            if (property instanceof StructuredType.EnumProperty) {
                StructuredType.EnumProperty enumProp = (StructuredType.EnumProperty) property;
                SelectionList enumList = (SelectionList) enumProp.getPropertyType();
                // Style 2 is the multiple selection style.
                boolean multi = (enumProp.getStyle() == 2);
                // Enum properties keep their selection list id and name so that replaceProperty
                // can tell when the list changes.
                edits.propertyList.add(
                    new ContentTypeEdits.EnumProperty(
                        enumProp.getUniqueId().uniqueString(),
                        enumProp.getName(),
                        enumProp.getDisplayName(),
                        enumProp.getDescription(),
                        enumList.getUniqueId().uniqueString(),
                        enumList.getName(),
                        multi,
                        false,  // isNew
                        property.isRequiredToPublish(),
                        property.isRequiredToCheckIn(),
                        property.getDefaultValue(),
                        property.getPortalPropertyId(),
                        property.allowToSetAsCardProperty()
                    ));
            } else {
               // non-enum types
                Object defaultValue = ContentItemPortalEditor.convertPropertyValueToEdits(property.getPropertyType().getTypeKey(), property.getDefaultValue());
                // Default values are converted into the edit form here and converted back by type
                // in saveEdits.
                edits.propertyList.add(
                    new ContentTypeEdits.Property(
                        property.getUniqueId().uniqueString(),
                        property.getName(),
                        property.getDisplayName(),
                        property.getDescription(),
                        property.getMaxLength(),
                        property.getPropertyType().getTypeKey(),
                        false,
                        property.isRequiredToPublish(),
                        property.isRequiredToCheckIn(),
                        defaultValue,
                        property.isRichText(),
                        property.getPortalPropertyId(),
                        property.allowToSetAsCardProperty()));
            }
            propertyEdits.add(property);
        }

        // Set up the auto insert information
        ContentItem autoInsertItem = ((ContentType) data).getAutoInsertItem();
        StructuredType.Property autoInsertProperty = ((ContentType) data).getAutoInsertProperty();
        // With no auto-insert item the auto-insert fields keep their defaults from the new edits
        // object.
        if (autoInsertItem != null)
        {
            ArrayList autoInsertProperties = new ArrayList();
            ContentType type = (ContentType) autoInsertItem.getType();
            Iterator props = type.getPropertyList().iterator();
            // i counts only collection-typed properties, so autoInsertPropertyIndex indexes
            // autoInsertProperties, not the full property list.
            int i=0;
            while (props.hasNext())
            {
                StructuredType.Property property = (StructuredType.Property) props.next();
                // Only properties of type "type.collection" can receive auto-inserted items.
                if (property.getPropertyType().getTypeKey().equals("type.collection"))
                {
                    autoInsertProperties.add(property);
                    if (property.equalIds(autoInsertProperty))
                    {
                        edits.autoInsertPropertyIndex = i;
                    }
                    ++i;
                }
            }

            edits.autoInsertItem = autoInsertItem;
            edits.autoInsertProperties = autoInsertProperties;
        }
    }

    /**
     * Query the map of mappable portal properties.
     */
    public void initMappablePortalPropertiesList()
    {
        // The portal query is skipped once the map is filled; an empty map is queried again.
        if ((edits.mappablePortalProperties == null) || edits.mappablePortalProperties.isEmpty())
        {
            try
            {
                // This calls the portal toolbox each time the map is missing, so the first lookup
                // may be slow.
                Map portalCardProperties = getSession().getSite().getPortalToolbox().getMappablePortalProperties(StringResource.getContextLocale());
                edits.mappablePortalProperties = portalCardProperties;
                // Remove the properties already used by the document maker.
                int size = ContentDocMaker.USED_PROPERTIES.length;
                for(int i = 0; i < size; i++){
                    // Keys are Integer ids; removing the ids in ContentDocMaker.USED_PROPERTIES
                    // keeps a property from being mapped twice.
                    edits.mappablePortalProperties.remove(Integer.valueOf(ContentDocMaker.USED_PROPERTIES[i]));
                }
                // The map is written straight into edits, then updateEdits stores a clone of
                // edits.
                updateEdits(edits);
            }
            catch(DataException de)
            {
                // A failed query is only logged; the map stays as it was and getPortalProperty may
                // then return null.
                LOG.warn("Could not query for mappable properties map",de);
            }
        }
    }

    /**
     * Loads the portal document identifiers once; a failed query only logs and leaves the list
     * null, so a later call retries.
     */
    public void initPortalDocumentIdentifiers()
    {
        if ((edits.portalDocIdentifiers == null))
        {
            try
            {
                List portalDocIdentifiers = getSession().getSite().getPortalToolbox().getPortalOtherTypeMapIdentifiers();
                edits.portalDocIdentifiers = portalDocIdentifiers;
                updateEdits(edits);
            }
            catch(DataException de)
            {
                LOG.warn("Could not query for portal doc identifiers set",de);
            }
        }
    }

    /**
     * Fills the mappable map when needed, then looks up one entry by portal property id; returns
     * null when no map could be loaded or the id is absent.
     */
    public PortalPropertyEntry getPortalProperty(int id)
    {
        initMappablePortalPropertiesList();
        return (edits.mappablePortalProperties != null) ?(PortalPropertyEntry)edits.mappablePortalProperties.get(new Integer(id)):null;
    }

    // **************************************************************************
    // * Access functions
    // **************************************************************************

    /**
     * Return the current container.
     *
     * @return The current container.
     */
    public synchronized Folder getContainer()
    {
        return container;
    }

    /**
     * Return the path to the current container.
     *
     * @return The path from the root to the current container.
     */
    public synchronized List getPath()
    {
        return path;
    }

    /**
     * Return the template for this content type.
     *
     * @return The template for this content type.
     */
    public synchronized Template getTemplate()
    {
        // Returns the first template chosen by the type selector, or null when none match or the
        // lookup throws.
        Template template = null;
        try
        {
            TemplateSelectorByType selector = new TemplateSelectorByType((ContentType) data);
            Iterator templates = getSite().getTemplateToolbox().getTemplatesSelected(selector);
            if (templates.hasNext())
            {
                template = (Template) templates.next();
            }
        }
        catch (DataException e)
        {
        }
        return template;
    }

    // **************************************************************************
    // * Edit functions
    // **************************************************************************

    /**
     * Get the content type edits.
     *
     * @return A copy of the content type's edits.
     */
    public synchronized ContentTypeEdits getEdits()
    {
        // Callers get a clone, so changing the returned edits has no effect until they are passed
        // to updateEdits.
        return (ContentTypeEdits) edits.clone();
    }

    /**
     * Update from a new set of edits.
     * This does not mark the content type as modified or save it to the server.
     *
     * @param edits The new set of edits.
     */
    public synchronized void updateEdits(ContentTypeEdits edits)
    {
        // Stores a clone, so the caller may keep changing its own object without touching the
        // editor's state.
        this.edits = (ContentTypeEdits) edits.clone();
    }

    /**
     * Cancel any changes that have not been saved.
     */
    public synchronized void cancelEdits()
        throws DataException
    {
        // Reset the edits to saved values.
        initializeEdits();
    }


    /**
     * Update the content type from the current set of edits
     * and save it to the server.
     */
    public synchronized void saveEdits()
        throws DataException, PropertyValueException
    {
        // Make sure that it is currently editing.
        confirmEditing();

        // Set the basic (non-property list) edits.
        ((Nameable) data).setName(edits.name);
        ((ContentType) data).setInstructions(edits.instructions);

        // Only description and display name of the item name property are taken from the edits;
        // its other fields are left as loaded.
        itemNameProperty.setDescription(edits.itemNameProperty.description);
        itemNameProperty.setDisplayName(edits.itemNameProperty.displayName);
        ((ContentType) data).setItemNameProperty(itemNameProperty);

        // A null or blank identifier removes the attribute instead of storing an empty value.
        if ((edits.portalDocIdentifier == null) || (edits.portalDocIdentifier.trim().length() == 0))
        {
            if (((ContentType) data).hasKeyedAttribute(AttributeKeys.PORTAL_DOC_IDENTIFIER))
            {
                ((ContentType) data).removeKeyedAttribute(AttributeKeys.PORTAL_DOC_IDENTIFIER);
            }
        }
        else
        {
            ((ContentType) data).setKeyedAttribute(AttributeKeys.PORTAL_DOC_IDENTIFIER, edits.portalDocIdentifier);
        }

        // Update the property list.
        ArrayList newPropertyList = new ArrayList(edits.propertyList.size());
        // Both iterators advance together, relying on edits.propertyList and propertyEdits having
        // equal length and order.
        Iterator properties = edits.propertyList.iterator();
        Iterator props = propertyEdits.iterator();
        // position follows the index in propertyEdits even when a property is skipped, so
        // replacements land on the right slot.
        int position = 0;
        while (properties.hasNext())
        {
            ContentTypeEdits.Property property = (ContentTypeEdits.Property) properties.next();
            StructuredType.Property propertyData = (StructuredType.Property) props.next();
            String name = property.name.trim();
            String displayName = (property.displayName != null) ? property.displayName.trim() : "";
            // The default is read from the edit wrapper before it is converted by type below.
            Object defaultValue = property.defaultValue.value;
            // Properties whose trimmed name is empty are left out of the saved list, which is how
            // blank rows are dropped.
            if (name.length() > 0)
            {
                if (!(propertyData instanceof StructuredType.EnumProperty)) {
                    // changePropertyType may return a new property object, so propertyEdits is
                    // updated to hold it.
                    propertyData = ((ContentType) data).changePropertyType(propertyData, toolbox.getTypeByKey(property.type));
                    propertyEdits.set(position, propertyData);
                    String type = property.type;
                    // A max length of 0 means no limit and is passed as null to the converter.
                    Integer maxlen =  (property.maxLength == 0) ? null : new Integer(property.maxLength);
                    defaultValue = ContentItemPortalEditor.convertEditsToPropertyValue(type, defaultValue, maxlen, name);
                } else {
                    // an EnumProperty: style 2 is multiple selection, 0 is single selection
                    boolean multi = ((ContentTypeEdits.EnumProperty) property).multi;
                    // Style 2 marks multiple selection and 0 single selection, matching the multi
                    // flag read in initializeEdits.
                    int style = multi ? 2 : 0;
                    ((StructuredType.EnumProperty) propertyData).setStyle(style);
                }
                propertyData.setName(name);
                propertyData.setDisplayName(displayName);
                propertyData.setDescription(property.description);

                // Every setter runs on each save, so all fields of the edit overwrite the stored
                // property.
                propertyData.setMaxLength(property.maxLength);
                propertyData.setRequiredToPublish(property.isRequiredToPublish);
                propertyData.setRequiredToCheckIn(property.isRequiredToCheckIn);
                propertyData.setDefaultValue(defaultValue);
                propertyData.setRichText(property.isRichText);
                propertyData.setPortalPropertyId(property.portalPropertyId);
                propertyData.setAllowToSetAsCardProperty(property.allowToSetAsCardProperty);
                newPropertyList.add(propertyData);
            }
            // The position advances for skipped rows too, keeping it in step with both iterators.
            ++position;
        }
        ContentType type = (ContentType) data;
        type.setPropertyList(newPropertyList);
        if (edits.autoInsertItem != null)
        {
            // autoInsertPropertyIndex must be valid for autoInsertProperties whenever an
            // auto-insert item is set.
            StructuredType.Property property = (StructuredType.Property) edits.autoInsertProperties.get(edits.autoInsertPropertyIndex);
            type.setAutoInsertList(edits.autoInsertItem, property);
        }
        else
        {
            // -1 together with a null item clears the auto-insert setting.
            type.setAutoInsertList(null, -1);
        }

        // Set the content type's container and modify it.
        ((Folderable) data).setContainer(container);

        // And save the thing.
        save();

        // Mark all the new fields as old
        properties = edits.propertyList.iterator();
        // Only rows that were saved, with a non-empty name, lose their isNew flag.
        while (properties.hasNext())
        {
            ContentTypeEdits.Property property = (ContentTypeEdits.Property) properties.next();
            if (property.name.length() > 0)
            {
                property.isNew = false;
            }
        }
    }

    //**************************************************************************
    //* Property functions
    //**************************************************************************

    /**
     * Return the number of properties in the editable property list.
     *
     * @return The number of properties in the editable property list.
     */
    public synchronized int getPropertyCount()
    {
        return edits.propertyList.size();
    }

    /**
     * Return the property type key for one of the properties.
     *
     * @return The property type key for property <code>pos</code>.
     */
    public synchronized String getPropertyTypeKey(int pos)
        throws DataException
    {
        // The type key comes from the stored property, not from the edit, so an unsaved change of
        // type is not shown.
        StructuredType.Property property = (StructuredType.Property) propertyEdits.get(pos);
        return property.getPropertyType().getTypeKey();
    }

    /**
     * Add a new property.
     *
     * @param property The new property to be added.
     */
    public synchronized void addNewProperty(ContentTypeEdits.Property property)
        throws DataException
    {
        // The type must already be in edit mode; not-editing and invalid-name errors are rethrown
        // as runtime errors.
        try
        {
            // Create the data type.
            DataType dataType;
            // Enum properties take a selection list as their data type; others resolve their key
            // through the toolbox.
            if (property instanceof ContentTypeEdits.EnumProperty)
            {
                dataType = (SelectionList) getUniqueObject(((ContentTypeEdits.EnumProperty) property).enumId);
            }
            else
            {
                dataType = toolbox.getTypeByKey(property.type);
            }

            // And create the underlying property.
            StructuredType.Property propertyData = ((ContentType) data).createProperty(dataType);

            // And add them both to the edit lists.
            propertyEdits.add(propertyData);
            // The new edit takes the id of the freshly created property so that both lists match.
            property.id = propertyData.getUniqueId().uniqueString();
            edits.propertyList.add(property);
        }
        catch (DataNotEditingException e)
        {
            throw new ContentRuntimeException("com.lansadex.content.app.ContentTypeEditor.addNewProperty(ContentTypeEdits.Property): " +
                "Unexpected exception: DataNotEditingException: " + e, e);
        }
        catch (DataInvalidNameException e)
        {
            throw new ContentRuntimeException("com.lansadex.content.app.ContentTypeEditor.addNewProperty(ContentTypeEdits.Property): " +
                "Unexpected exception: DataInvalidNameException: " + e, e);
        }
    }

    /**
     * Replace a property.
     *
     * @param property The new property to replace this one.
     * @param pos The position to replace this property in.
     */
    public synchronized void replaceProperty(ContentTypeEdits.Property property, int pos)
        throws DataException
    {
        // For an enum whose selection list changed, a new underlying property replaces the old one
        // at the same position.
        if (property instanceof ContentTypeEdits.EnumProperty)
        {
            ContentTypeEdits.EnumProperty enumProp = (ContentTypeEdits.EnumProperty) property;
            ContentTypeEdits.EnumProperty oldEnumProp =
                (ContentTypeEdits.EnumProperty) edits.propertyList.get(pos);

            // Check for change in Selection List
            if (!enumProp.enumId.equals(oldEnumProp.enumId))
            {
                // create change in property
                SelectionList enumList = (SelectionList) getUniqueObject(enumProp.enumId);
                StructuredType.Property propertyData = ((ContentType) data).createProperty(enumList);
                propertyEdits.set(pos, propertyData);
                enumProp.id = propertyData.getUniqueId().uniqueString();
            }
        }
        edits.propertyList.set(pos, property);
    }

    /**
     * Move a property to the top of the list.
     *
     * @param pos The position of the old property.
     */
    public synchronized void movePropertyTop(int pos)
    {
        // Positions 0 and out of range are ignored, so moving to the top never fails.
        if ((pos > 0) && (pos < edits.propertyList.size()))
        {
            edits.propertyList.add(0, edits.propertyList.remove(pos));
            propertyEdits.add(0, propertyEdits.remove(pos));
        }
    }

    /**
     * Move a property to the bottom of the list.
     *
     * @param pos The position of the old property.
     */
    public synchronized void movePropertyBottom(int pos)
    {
        // The last position is ignored, since it is already at the bottom.
        if ((pos >= 0) && (pos < edits.propertyList.size() - 1))
        {
            Iterator iter = edits.propertyList.iterator();
            // bottom is the index of the last property with a non-empty name; the property is
            // moved there, ahead of trailing blank rows.
            int bottom = 0;
            int i = 0;
            while (iter.hasNext())
            {
                ContentTypeEdits.Property prop = (ContentTypeEdits.Property) iter.next();
                if (prop.name.length() != 0)
                {
                    bottom = i;
                }
                ++i;
            }
            edits.propertyList.add(bottom, edits.propertyList.remove(pos));
            propertyEdits.add(bottom, propertyEdits.remove(pos));
        }
    }

    /**
     * Move a property up one in the list.
     *
     * @param pos The position of the old property.
     */
    public synchronized void movePropertyUp(int pos)
    {
        // Position 0 and out of range are ignored, so no exception is thrown.
        if ((pos > 0) && (pos < edits.propertyList.size()))
        {
            edits.propertyList.add(pos-1, edits.propertyList.remove(pos));
            propertyEdits.add(pos-1, propertyEdits.remove(pos));
        }
    }

    /**
     * Move a property down one in the list.
     *
     * @param pos The position of the old property.
     */
    public synchronized void movePropertyDown(int pos)
    {
        // The last position and out-of-range values are ignored.
        if ((pos >= 0) && (pos < edits.propertyList.size() - 1))
        {
            edits.propertyList.add(pos+1, edits.propertyList.remove(pos));
            propertyEdits.add(pos+1, propertyEdits.remove(pos));
        }
    }

    /**
     * Delete a property from the list.
     *
     * @param pos The position of the old property.
     */
    public synchronized void deleteProperty(int pos)
    {
        // An out-of-range position throws from List.remove.
        edits.propertyList.remove(pos);
        propertyEdits.remove(pos);

    }

    /**
     * Delete a group of properties from the list.
     *
     * @param positions A list of positions (Integers) to delete.
     */
    public synchronized void deleteProperties(List positions)
    {
        // Sort positions from highest to lowest.
        Collections.sort(positions, Collections.reverseOrder());
        // Removing from highest to lowest keeps the lower positions valid; the caller's list is
        // sorted in place.
        Iterator props = positions.iterator();
        while (props.hasNext())
        {
            Integer pos = (Integer) props.next();
            // intValue() is needed so that remove takes an index rather than the Integer as an
            // object.
            edits.propertyList.remove(pos.intValue());
            propertyEdits.remove(pos.intValue());
        }
    }

    /**
     * Set the auto insert name and list properties.
     *
     * @param itemId The unique id string of the new content item.
     * @throws DataException
     */
    public void setAutoInsertItem(String itemId)
        throws DataException
    {
        // The new item must have at least one collection property, or a DataException is thrown
        // and the edits stay unchanged.
        ContentItem autoInsertItem = (ContentItem) site.getUniqueObject(site.makeUniqueId(itemId));
        ArrayList autoInsertProperties = new ArrayList();
        ContentType type = (ContentType) autoInsertItem.getType();
        Iterator props = type.getPropertyList().iterator();
        while (props.hasNext())
        {
            StructuredType.Property property = (StructuredType.Property) props.next();
            if (property.getPropertyType().getTypeKey().equals("type.collection"))
            {
                autoInsertProperties.add(property);
            }
        }
        if (autoInsertProperties.size() == 0)
            throw new DataException("ContentTypeEditor.setAutoInsertItem: No Collection properties", "ContentTypeAutoInsertNoCollections", null);

        edits.autoInsertItem = autoInsertItem;
        // The first collection property is selected by default.
        edits.autoInsertPropertyIndex = 0;
        edits.autoInsertProperties = autoInsertProperties;
    }

    /**
     * Remove the auto insert name and list properties.
     */
    public void removeAutoInsertItem()
    {
        // An index of -1 and an empty list mark the state with no auto-insert item.
        edits.autoInsertItem = null;
        edits.autoInsertPropertyIndex = -1;
        edits.autoInsertProperties = new ArrayList();
    }

    //**************************************************************************
    //* Other stuff
    //**************************************************************************

    private static final Log LOG = LogFactory.getLog(ContentTypeEditor.class);
}
