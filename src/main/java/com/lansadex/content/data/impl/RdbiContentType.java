package com.lansadex.content.data.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataMissingPropertyNameException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataPropertyDefaultValueException;
import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.DbDefaultContentItem;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbEditLockType;
import com.lansadex.content.rdbms.DbEnumerationProperty;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.properties.ContentProperties;
import com.lansadex.content.rdbms.properties.ContentProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A content type stored in the RDBMS. The properties are kept in the DbContentType, their default
 * values in its default item and their other settings, keyed by property uuid, in the keyed
 * attribute PropertySettings. Like a template, the full record is fetched on first use.
 */
class RdbiContentType
        extends RdbiDirectoryObject
        implements ContentType, EditLocks.Lockable
{
    /**
     * Logs template lookup failures in isPublishable.
     */
    private static final Log LOG = LogFactory.getLog(RdbiContentType.class);

    /**
     * These strings are the stored attribute keys. Changing one leaves values saved under the old
     * key unread.
     */
    private static final String SETTINGS = "PropertySettings";
    private static final String INSTRUCTIONS = "Instructions";
    private static final String ITEM_NAME_DISPLAY_NAME = "ItemNameDisplayName";
    private static final String ITEM_NAME_DESCRIPTION = "ItemNameDescription";
    /**
     * The stored key strings differ from the constant names; only the strings count in storage.
     */
    private static final String AUTO_INSERT_ITEM = "GadgetIndexItem";
    private static final String AUTO_INSERT_PROPERTY = "GadgetIndexProperty";

    public RdbiContentType(OwningSite owner)
    {
        // A new type with a fresh id; false means there is no stored record to read.
        this(owner, false, new DbContentType(owner.generateUniqueIdValue()));
    }

    RdbiContentType(OwningSite owner, boolean hasRep, DbContentType dbContentType)
    {
        this(owner, hasRep, dbContentType, false);
    }

    /**
     * A type read with an archived content item is that item's version of the type; it cannot be
     * edited and its keyed attributes are read from that version.
     */
    RdbiContentType(OwningSite owner, boolean hasRep, DbContentType dbContentType, boolean archived)
    {
        super(owner, hasRep);
        // An archived type gets archived version tools; a current type gets active ones.
        setVersionTools(archived ? (DirectoryVersionTools)new DisabledArchivedTools() : new DisabledActiveTools());
        this.archived = archived;
        // A DbContentType without properties only carries its directory item.
        if (dbContentType.properties == null)
        {
            // Only the directory item is held; createDbContentType reads the full record on first
            // need. One of the two fields is always set.
            dbDirItem = dbContentType.directoryItem;
        }
        else
        {
            this.dbContentType = dbContentType;
        }
    }

    // StructuredType ---------------------------------------------------------

    public String getTypeKey() throws DataException
    {
        return getUniqueId().uniqueString();
    }

    public List getPropertyList() throws DataException
    {
        // A copy, so callers can reorder or edit the list without touching the cached wrappers.
        return new ArrayList(propertyList());
    }

    /**
     * Makes the given properties, in their order, the properties of this type, with their
     * default values and settings; null gives it none.
     */
    public void setPropertyList(List list) throws DataException
    {
        // The full record must be loaded before its property list is replaced.
        createDbContentType();
        checkModifyOk();
        if (list == null)
        {
            list = new ArrayList();
        }
        // The three lists run in step: index i is the same property in each.
        List dbProperties = new ArrayList(list.size());
        List defaults = new ArrayList(list.size());
        HashMap settings = new HashMap();
        for (Iterator i = list.iterator(); i.hasNext();)
        {
            Property property = (Property)i.next();
            // The record gets a copy, so later edits to the wrapper do not reach the record until
            // setPropertyList runs again.
            dbProperties.add(copy(property.dbProperty));
            defaults.add(property.dbDefault);
            // Settings are keyed by uuid; of two properties with the same uuid, the later one's
            // settings win.
            settings.put(property.dbProperty.uuid, new HashMap(property.settings));
        }
        dbContentType.properties = dbProperties;
        // Defaults go in before the cache is set; a first non-null default creates the default
        // item.
        setDefaults(defaults);
        // The cache holds the caller's wrappers, whose records are not those now held by the
        // record.
        properties = new ArrayList(list);
        setKeyedAttribute(SETTINGS, settings);
        markModified();
    }

    public StructuredType.Property getProperty(int index) throws DataException
    {
        // An index outside the list throws IndexOutOfBoundsException.
        return (StructuredType.Property)propertyList().get(index);
    }

    public StructuredType.Property getProperty(String name) throws DataException
    {
        // An unknown name throws DataNotFoundException before any index is used.
        return getProperty(getPropertyIndex(name));
    }

    /**
     * The index of the property whose name, uuid or unique id string is given.
     */
    public int getPropertyIndex(String name) throws DataException
    {
        // A null name throws NullPointerException at the first property.
        List list = propertyList();
        for (int i = 0; i < list.size(); i++)
        {
            Property property = (Property)list.get(i);
            // The first property matching any of the three strings wins, e.g. a name equal to a
            // later property's uuid picks the earlier one.
            if (name.equals(property.getName()) || name.equals(property.getUUID())
                || name.equals(property.getUniqueId().uniqueString()))
            {
                return i;
            }
        }
        throw new DataNotFoundException("RdbiContentType.getPropertyIndex(): no property " + name + " in " + getName(),
            "DataPropertyNotFound", new String[] { getName(), name });
    }

    public StructuredType.Property createProperty(DataType type) throws DataException
    {
        if (type instanceof SelectionList)
        {
            // Selection lists always become enumeration properties.
            return createProperty((SelectionList)type);
        }
        DbContentProperty dbProperty = new DbContentProperty(getOwner().generateUniqueIdValue());
        // Any other DataType must be an RdbiPrimaryType, or the cast throws ClassCastException.
        dbProperty.propertyType = ((RdbiPrimaryType)type).getRdbmsTypeCode();
        dbProperty.uuid = ContentSystem.generateUUID();
        // A new property has no default and no settings, and is not part of the type until
        // setPropertyList.
        return new Property(dbProperty, null, null);
    }

    public StructuredType.Property createProperty(SelectionList list) throws DataException
    {
        DbEnumerationProperty dbProperty = new DbEnumerationProperty(getOwner().generateUniqueIdValue());
        // -1 marks a property without a selection list; later code tests for it.
        dbProperty.enumerationId = (list == null) ? -1 : list.getId();
        dbProperty.uuid = ContentSystem.generateUUID();
        return new EnumProperty(dbProperty, null, null);
    }

    /**
     * A property of another kind keeps the id, so the stored property is converted on save; its
     * default value is dropped.
     */
    public StructuredType.Property changePropertyType(StructuredType.Property property, DataType type) throws DataException
    {
        Property old = (Property)property;
        // Same means the same selection list for an enumeration, or the same type code otherwise.
        // A change of kind is never the same.
        boolean same = (type instanceof SelectionList)
            ? old instanceof EnumProperty && ((DbEnumerationProperty)old.dbProperty).enumerationId == type.getId()
            : !(old instanceof EnumProperty) && old.dbProperty.propertyType == ((RdbiPrimaryType)type).getRdbmsTypeCode();
        if (same)
        {
            return old;
        }
        // The new property starts with no default, so the old default is dropped.
        Property changed = (Property)createProperty(type);
        // Keeping the id and uuid lets the stored property and its values be converted on save
        // rather than replaced.
        changed.dbProperty.propertyId = old.dbProperty.propertyId;
        changed.dbProperty.uuid = old.dbProperty.uuid;
        changed.dbProperty.propertyName = old.dbProperty.propertyName;
        changed.dbProperty.propertyDescription = old.dbProperty.propertyDescription;
        // Settings carry over; an enumeration's rendering style does not.
        changed.settings.putAll(old.settings);
        return changed;
    }

    public boolean isSystemType()
    {
        return ContentTypeToolboxRep.isSystemContentType(this);
    }

    public boolean isSystemImageType()
    {
        // Compares the directory id without loading the full record.
        return getDbDirectoryItemId() == RdbmsApi.SystemIds.IMAGE_TYPE;
    }

    /**
     * Hidden like folders: the name starts with a dot.
     */
    public boolean isHidden()
    {
        String name = getName(null);
        // A type without a name is not hidden.
        return name != null && name.startsWith(".");
    }

    /**
     * The File, Image and Text system types publish their first property; other types publish
     * through a template of theirs that renders a complete page.
     */
    public boolean isPublishable()
    {
        if (isSystemType())
        {
            int id = getDbDirectoryItemId();
            // Only these three system ids are publishable. Other system types never are, whatever
            // templates they have.
            return id == 31 || id == 32 || id == 33;
        }
        try
        {
            Iterator templates = getSite().getTemplateToolbox().getTemplatesSelected(new TemplateSelectorByType(this));
            while (templates.hasNext())
            {
                if (((Template)templates.next()).isCompletePage())
                {
                    return true;
                }
            }
        }
        catch (DataException e)
        {
            // A failure while listing templates is logged, and the type counts as not publishable.
            LOG.error("RdbiContentType.isPublishable() exception:", e);
        }
        return false;
    }

    // ContentType ------------------------------------------------------------

    /**
     * A null item clears the auto insert setting.
     */
    public void setAutoInsertList(ContentItem item, int index) throws DataException
    {
        // The index refers to a property of the item's type, not of this type.
        setAutoInsertList(item, item == null ? null : ((ContentType)item.getType()).getProperty(index));
    }

    public void setAutoInsertList(ContentItem item, StructuredType.Property relativeTo) throws DataException
    {
        if (item == null)
        {
            // Both keys are removed together, so no property uuid is left without its item.
            removeKeyedAttribute(AUTO_INSERT_ITEM);
            removeKeyedAttribute(AUTO_INSERT_PROPERTY);
        }
        else
        {
            setKeyedAttribute(AUTO_INSERT_ITEM, item);
            // The property is stored by uuid, so it survives reordering and reads as null once
            // deleted. A null relativeTo throws here.
            setKeyedAttribute(AUTO_INSERT_PROPERTY, relativeTo.getUUID());
        }
    }

    public ContentItem getAutoInsertItem() throws DataException
    {
        return (ContentItem)getKeyedAttribute(AUTO_INSERT_ITEM);
    }

    /**
     * The property of the auto insert item's type named by uuid; null when none is set or it no
     * longer exists.
     */
    public StructuredType.Property getAutoInsertProperty() throws DataException
    {
        ContentItem item = getAutoInsertItem();
        String uuid = (String)getKeyedAttribute(AUTO_INSERT_PROPERTY);
        if (item == null || uuid == null)
        {
            return null;
        }
        try
        {
            return ((ContentType)item.getType()).getProperty(uuid);
        }
        catch (DataNotFoundException x)
        {
            // A uuid that no longer names a property reads as no property.
            return null;
        }
    }

    public void setInstructions(String instructions) throws DataException
    {
        setKeyedAttribute(INSTRUCTIONS, instructions);
    }

    public String getInstructions() throws DataException
    {
        return (String)getKeyedAttribute(INSTRUCTIONS);
    }

    public void setItemNameProperty(ContentType.ItemNameProperty property) throws DataException
    {
        // Display name and description are stored as two separate attributes.
        setKeyedAttribute(ITEM_NAME_DISPLAY_NAME, property.getDisplayName());
        setKeyedAttribute(ITEM_NAME_DESCRIPTION, property.getDescription());
    }

    /**
     * A detached copy; changes are stored by setItemNameProperty.
     */
    public ContentType.ItemNameProperty getItemNameProperty() throws DataException
    {
        // A fresh object on each call; changing it alters nothing stored.
        ItemNameProperty property = new ItemNameProperty();
        property.setDisplayName((String)getKeyedAttribute(ITEM_NAME_DISPLAY_NAME));
        property.setDescription((String)getKeyedAttribute(ITEM_NAME_DESCRIPTION));
        return property;
    }

    // Folderable -------------------------------------------------------------

    public Folderable copy() throws DataException
    {
        // A fresh copy state, so no selection list is replaced.
        return copy(new RdbiFolder.CopyState());
    }

    /**
     * A new type with copies of this type's properties; selection lists already copied in the
     * copy state are used in place of the originals, and file defaults get their own files.
     */
    public ContentType copy(RdbiFolder.CopyState copyState) throws DataException
    {
        ContentItemToolbox items = getSite().getContentItemToolbox();
        // The copy is a new type with its own id from the toolbox.
        RdbiContentType copy = (RdbiContentType)getSite().getContentTypeToolbox().createContentType();
        copyDirectoryObject(this, copy);
        List list = new ArrayList();
        for (Iterator i = propertyList().iterator(); i.hasNext();)
        {
            Property property = (Property)i.next();
            DataType type = property.getPropertyType();
            // A list already copied in this copy operation is looked up by its unique id string
            // and used instead.
            if (type instanceof SelectionList && copyState.copyMap.containsKey(type.getUniqueId().uniqueString()))
            {
                type = (DataType)copyState.copyMap.get(type.getUniqueId().uniqueString());
            }
            // An enumeration property with no list becomes a new enumeration property with no
            // list.
            Property newProperty = (type == null && property instanceof EnumProperty)
                ? (Property)copy.createProperty((SelectionList)null)
                : (Property)copy.createProperty(type);
            newProperty.setName(property.getName());
            newProperty.setDescription(property.getDescription());
            newProperty.settings.putAll(property.settings);
            if (property instanceof EnumProperty)
            {
                ((EnumProperty)newProperty).setStyle(((EnumProperty)property).getStyle());
            }
            Object value = property.getDefaultValue();
            if (value instanceof FilePropertyValue)
            {
                FilePropertyValue file = (FilePropertyValue)value;
                // An image default gets an image copy with its width and height; every other file
                // default gets a plain file copy.
                FilePropertyValue copyFile = (value instanceof ImagePropertyValue) ? items.createImagePropertyValue() : items.createFilePropertyValue();
                if (value instanceof ImagePropertyValue)
                {
                    ((ImagePropertyValue)copyFile).setWidth(((ImagePropertyValue)value).getWidth());
                    ((ImagePropertyValue)copyFile).setHeight(((ImagePropertyValue)value).getHeight());
                }
                copyFile.setName(file.getName());
                // The contents are copied, so the copy's default does not share a file with the
                // original.
                copyFile.setContents(file);
                value = copyFile;
            }
            newProperty.setDefaultValue(value);
            list.add(newProperty);
        }
        // Writes the copy's record, default values and settings in one step.
        copy.setPropertyList(list);
        return copy;
    }

    public Document exportDocument() throws DataException
    {
        Document document = super.exportDocument();
        Element eProperties = document.getRootElement().addElement("body").addElement("properties");
        DbContentItem defaultItem = dbContentType.defaultItem;
        // Properties are written in record order; index i ties each property to its default value.
        for (int i = 0; i < dbContentType.properties.size(); i++)
        {
            DbContentProperty dbProperty = (DbContentProperty)dbContentType.properties.get(i);
            Element eProperty = eProperties.addElement("property");
            addExportAttribute(eProperty, "name", dbProperty.propertyName);
            addExportAttribute(eProperty, "type", DbContentProperty.Types.names.getName(dbProperty.propertyType));
            addExportAttribute(eProperty, "uuid", dbProperty.uuid);
            addExportElement(eProperty, "description", dbProperty.propertyDescription);
            if (dbProperty instanceof DbEnumerationProperty)
            {
                DbEnumerationProperty dbEnum = (DbEnumerationProperty)dbProperty;
                addExportElement(eProperty, "renderingStyle", String.valueOf(dbEnum.renderingStyle));
                Element eList = eProperty.addElement("selectionList");
                // The selectionList element is always written and stays empty when there is no
                // list.
                if (dbEnum.enumerationId != -1)
                {
                    RdbiDirectoryObject list = getOwner().getDirectoryObject(dbEnum.enumerationId);
                    addExportAttribute(eList, "name", list.getName());
                    addExportAttribute(eList, "uuid", list.getUUID());
                    // The list is exported as a reference so the import can resolve it.
                    addExportReference(document, list, true);
                }
            }
            if (defaultItem != null)
            {
                // With no default item, no property has a value written.
                RdbiContentItem.exportPropertyValue(getOwner(), document, dbProperty, defaultItem, eProperty, i);
            }
        }
        return document;
    }

    /**
     * Properties are matched by uuid, so a matched property keeps its id and its stored values;
     * the properties of the type become those of the document, in its order.
     */
    public void importDocument(Document document) throws DataException
    {
        Importer importer = new Importer(document);
        try
        {
            Element eBody = document.getRootElement().element("body");
            Element eProperties = (eBody == null) ? null : eBody.element("properties");
            if (eProperties != null)
            {
                // Existing properties are indexed by uuid to be matched against the document.
                Map existing = new HashMap();
                for (Iterator i = dbContentType.properties.iterator(); i.hasNext();)
                {
                    DbContentProperty dbProperty = (DbContentProperty)i.next();
                    existing.put(dbProperty.uuid, dbProperty);
                }
                List dbProperties = new ArrayList();
                List defaults = new ArrayList();
                for (Iterator i = eProperties.elementIterator("property"); i.hasNext();)
                {
                    Element eProperty = (Element)i.next();
                    // A property without a uuid gets a new one, so it is never matched and gets a
                    // new id.
                    String uuid = importStringAttribute(eProperty, "uuid", ContentSystem.generateUUID());
                    int type = DbContentProperty.Types.names.getValue(eProperty.attributeValue("type"));
                    DbContentProperty dbProperty = (DbContentProperty)existing.get(uuid);
                    // A matched uuid keeps its property id, so its stored values stay attached.
                    int id = (dbProperty == null) ? getOwner().generateUniqueIdValue() : dbProperty.propertyId;
                    // A new record is always made, so the kind can change between enumeration and
                    // plain.
                    dbProperty = (type == DbContentProperty.Types.ENUMERATION) ? new DbEnumerationProperty(id) : new DbContentProperty(id);
                    dbProperty.propertyType = type;
                    dbProperty.uuid = uuid;
                    dbProperty.propertyName = importStringAttribute(eProperty, "name", "");
                    dbProperty.propertyDescription = importStringElement(eProperty, "description", null);
                    if (dbProperty instanceof DbEnumerationProperty)
                    {
                        DbEnumerationProperty dbEnum = (DbEnumerationProperty)dbProperty;
                        dbEnum.renderingStyle = importIntElement(eProperty, "renderingStyle", dbEnum.renderingStyle);
                        // -1 when the document names no selection list.
                        dbEnum.enumerationId = importObjectElement(eProperty, "selectionList", -1, DbDirectoryItem.Types.ENUMERATION, false);
                    }
                    Element eValue = eProperty.element("value");
                    // A missing value element gives a null default at the same index as its
                    // property.
                    defaults.add((eValue == null) ? null : RdbiContentItem.importPropertyValue(getOwner(), dbProperty, eValue));
                    dbProperties.add(dbProperty);
                }
                // Properties absent from the document are dropped. Their settings entries stay in
                // the settings attribute.
                dbContentType.properties = dbProperties;
                setDefaults(defaults);
                // Clearing the cache makes the wrappers rebuild from the new record.
                properties = null;
            }
            // finish runs only when the whole import succeeded; close runs in every case.
            importer.finish();
        }
        finally
        {
            importer.close();
        }
    }

    // DbObjectRep ------------------------------------------------------------

    public void dbInsert() throws DataException
    {
        // An insert writes the whole record, so it must be loaded.
        createDbContentType();
        getRdbmsApi().getContentTypes().insert(dbContentType);
    }

    public void dbSelect() throws DataException
    {
        dbContentType = (DbContentType)getRdbmsApi().getContentTypes().select(getDbDirectoryId());
        // After a fresh select the held directory item and the wrappers are dropped, so all reads
        // come from the new record.
        dbDirItem = null;
        properties = null;
    }

    public void dbUpdate() throws DataException
    {
        createDbContentType();
        getRdbmsApi().getContentTypes().update(dbContentType);
    }

    public void dbDelete() throws DataException
    {
        // Delete needs only the id, so the record is not loaded.
        getRdbmsApi().getContentTypes().delete(getDbDirectoryId());
    }

    public void dbErase() throws DataException
    {
        // The full record is loaded before the base erase runs.
        createDbContentType();
        super.dbErase();
    }

    public void load(boolean partial) throws DataException
    {
        super.load(partial);
        // A partial load leaves the record to be read on first need.
        if (!partial)
        {
            createDbContentType();
        }
    }

    /**
     * Properties must be named, and default values must be of their property's kind.
     */
    public void checkSaveOk() throws DataException
    {
        super.checkSaveOk();
        createDbContentType();
        // One kind per property, in record order; the loop pairs them by index.
        ContentProperty[] kinds = ContentProperties.getProperties(dbContentType);
        DbContentItem defaultItem = dbContentType.defaultItem;
        for (int i = 0; i < kinds.length; i++)
        {
            DbContentProperty dbProperty = (DbContentProperty)dbContentType.properties.get(i);
            // Whitespace-only names count as empty; the error names the type and the property
            // index.
            if (dbProperty.propertyName == null || dbProperty.propertyName.trim().length() == 0)
            {
                throw new DataMissingPropertyNameException("RdbiContentType.checkSaveOk() - Property has an empty name.", getName(), i);
            }
            Object value = (defaultItem == null) ? null : defaultItem.values.get(i);
            // A null default is always allowed.
            if (value != null && !kinds[i].getValueType().isInstance(value))
            {
                throw new DataPropertyDefaultValueException("RdbiContentType.checkSaveOk() - Invalid default value: " + value, dbContentType, i);
            }
        }
    }

    /**
     * An edit lock holds the selection lists of the enumeration properties, so they are not
     * deleted under the type; a list already gone is passed over.
     */
    public void lockAcquired(EditLocks.Manager locks, DbEditLockType lockType) throws DataException
    {
        super.lockAcquired(locks, lockType);
        // Only an edit lock pulls in reference locks on the selection lists.
        if (lockType == EditLocks.Lockable.EDIT_LOCK)
        {
            createDbContentType();
            for (Iterator i = dbContentType.properties.iterator(); i.hasNext();)
            {
                Object dbProperty = i.next();
                if (dbProperty instanceof DbEnumerationProperty && ((DbEnumerationProperty)dbProperty).enumerationId != -1)
                {
                    try
                    {
                        locks.acquire(EditLocks.Lockable.REFERENCE_LOCK, getOwner().getDirectoryObject(((DbEnumerationProperty)dbProperty).enumerationId));
                    }
                    catch (DataNotFoundException x)
                    {
                        // nothing to hold
                    }
                }
            }
        }
    }

    public DbDirectoryContent getDbDirectoryContent() throws DataException
    {
        createDbContentType();
        return dbContentType;
    }

    public DbDirectoryItem getDbDirectoryItem()
    {
        // Reads from whichever of the two is held, without loading.
        return (dbContentType != null) ? dbContentType.directoryItem : dbDirItem;
    }

    private int getDbDirectoryItemId()
    {
        return getDbDirectoryItem().directoryId;
    }

    /**
     * Loads the full record once, from the held directory item; the archived version of an
     * archived type.
     */
    protected void createDbContentType() throws DataException
    {
        if (dbContentType == null)
        {
            // An archived type reads the record of its held version number.
            dbContentType = (DbContentType)(archived
                ? getRdbmsApi().getContentTypes().select(dbDirItem.directoryId, dbDirItem.version)
                : getRdbmsApi().getContentTypes().select(dbDirItem.directoryId));
            // From here on the record's own directory item is used.
            dbDirItem = null;
        }
    }

    /**
     * The property wrappers, built on first use from the record, its default item and the
     * settings attribute.
     */
    private List propertyList() throws DataException
    {
        createDbContentType();
        if (properties == null)
        {
            Map settings = (Map)getKeyedAttribute(SETTINGS);
            DbContentItem defaultItem = dbContentType.defaultItem;
            List list = new ArrayList(dbContentType.properties.size());
            for (int i = 0; i < dbContentType.properties.size(); i++)
            {
                // Wrappers hold copies, so editing them does not change the record.
                DbContentProperty dbProperty = copy((DbContentProperty)dbContentType.properties.get(i));
                // A default item with fewer values than properties gives null defaults for the
                // rest.
                Object dbDefault = (defaultItem != null && i < defaultItem.values.size()) ? defaultItem.values.get(i) : null;
                // A property without a settings entry gets empty settings.
                Map propertySettings = (settings == null) ? null : (Map)settings.get(dbProperty.uuid);
                list.add((dbProperty instanceof DbEnumerationProperty)
                    ? new EnumProperty(dbProperty, dbDefault, propertySettings)
                    : new Property(dbProperty, dbDefault, propertySettings));
            }
            properties = list;
        }
        return properties;
    }

    /**
     * Stores the default values, one per property; the default item is made when a first value
     * is not null, named after the type so that it is unique in its folder, with its own uuid.
     */
    private void setDefaults(List defaults)
    {
        if (dbContentType.defaultItem == null)
        {
            // No default item is created while every default is null. An existing item is always
            // updated, even to all nulls.
            boolean any = false;
            for (Iterator i = defaults.iterator(); i.hasNext();)
            {
                any |= (i.next() != null);
            }
            if (!any)
            {
                return;
            }
            dbContentType.defaultItem = new DbDefaultContentItem(getOwner().generateUniqueIdValue(), dbContentType);
            // Named by the type's directory id, e.g. type 1057 gives "1057".
            dbContentType.defaultItem.directoryItem.itemName = String.valueOf(getDbDirectoryItemId());
            dbContentType.defaultItem.directoryItem.uuid = ContentSystem.generateUUID();
        }
        // The item always points back at the current record, including an item that already
        // existed.
        dbContentType.defaultItem.contentType = dbContentType;
        dbContentType.defaultItem.values = defaults;
    }

    private static DbContentProperty copy(DbContentProperty dbProperty)
    {
        // Keeps the subtype, so an enumeration property stays one.
        return (dbProperty instanceof DbEnumerationProperty) ? new DbEnumerationProperty(dbProperty) : new DbContentProperty(dbProperty);
    }

    /**
     * A property of this type. It holds a copy of its database record, its default value in
     * database form and its settings; it changes the type only through setPropertyList.
     */
    class Property implements StructuredType.Property
    {
        DbContentProperty dbProperty;
        Object dbDefault;
        HashMap settings;

        Property(DbContentProperty dbProperty, Object dbDefault, Map settings)
        {
            this.dbProperty = dbProperty;
            this.dbDefault = dbDefault;
            // The settings are copied, so edits to the wrapper leave the source map unchanged.
            this.settings = (settings == null) ? new HashMap() : new HashMap(settings);
        }

        public int getId()
        {
            return dbProperty.propertyId;
        }

        public Unique.Id getUniqueId()
        {
            return new RdbiUniqueId(dbProperty.propertyId);
        }

        public boolean equalIds(Unique other) throws DataException
        {
            return other != null && getUniqueId().equals(other.getUniqueId());
        }

        public String getUUID()
        {
            return dbProperty.uuid;
        }

        public void setUUID(String uuid)
        {
            dbProperty.uuid = uuid;
        }

        public String getName()
        {
            return dbProperty.propertyName;
        }

        public void setName(String name)
        {
            dbProperty.propertyName = name;
        }

        public String getDescription()
        {
            return dbProperty.propertyDescription;
        }

        public void setDescription(String description)
        {
            dbProperty.propertyDescription = description;
        }

        public DataType getPropertyType() throws DataException
        {
            return RdbiTypeOracle.getTypeByCode(dbProperty.propertyType);
        }

        public int getPropertyTypeId()
        {
            return dbProperty.propertyType;
        }

        public String getTypeString()
        {
            // The resource key array is indexed by type code.
            return StringResource.get(DbContentProperty.stringResourceKeys[dbProperty.propertyType]);
        }

        public String getDisplayName()
        {
            return (String)settings.get("DisplayName");
        }

        public void setDisplayName(String displayName)
        {
            settings.put("DisplayName", displayName);
        }

        /**
         * Unless set, short text is limited to what its column holds, other kinds not at all.
         */
        public int getMaxLength()
        {
            Integer maxLength = (Integer)settings.get("MaxLength");
            if (maxLength != null)
            {
                return maxLength.intValue();
            }
            // A returned 0 means no limit.
            return (dbProperty.propertyType == DbContentProperty.Types.SHORT_TEXT)
                ? (int)RdbiTypeOracle.getTypeByCode(DbContentProperty.Types.SHORT_TEXT).getMaxLength() : 0;
        }

        public void setMaxLength(int maxLength)
        {
            settings.put("MaxLength", new Integer(maxLength));
        }

        public boolean isRequiredToPublish()
        {
            // An unset flag reads as false; the same holds for the flags below.
            return Boolean.TRUE.equals(settings.get("RequiredToPublish"));
        }

        public void setRequiredToPublish(boolean required)
        {
            settings.put("RequiredToPublish", Boolean.valueOf(required));
        }

        public boolean isRequiredToCheckIn()
        {
            return Boolean.TRUE.equals(settings.get("RequiredToCheckIn"));
        }

        public void setRequiredToCheckIn(boolean required)
        {
            settings.put("RequiredToCheckIn", Boolean.valueOf(required));
        }

        public boolean isRichText()
        {
            return Boolean.TRUE.equals(settings.get("RichText"));
        }

        public void setRichText(boolean richText)
        {
            settings.put("RichText", Boolean.valueOf(richText));
        }

        public boolean allowToSetAsCardProperty()
        {
            return Boolean.TRUE.equals(settings.get("CardProperty"));
        }

        public void setAllowToSetAsCardProperty(boolean allow)
        {
            settings.put("CardProperty", Boolean.valueOf(allow));
        }

        public int getPortalPropertyId()
        {
            Integer id = (Integer)settings.get("PortalPropertyId");
            // -1 means no portal property is set.
            return (id == null) ? -1 : id.intValue();
        }

        public void setPortalPropertyId(int id)
        {
            settings.put("PortalPropertyId", new Integer(id));
        }

        public Object getDefaultValue() throws DataException
        {
            // Converted from database form on every call.
            return RdbiContentItem.getPropertyValue(getOwner(), dbDefault, dbProperty);
        }

        public void setDefaultValue(Object value) throws DataException
        {
            // Converted by the property's type; for an enumeration that type is its selection
            // list.
            dbDefault = RdbiContentItem.getDbPropertyValue(getPropertyType(), value);
        }
    }

    class EnumProperty extends Property implements StructuredType.EnumProperty
    {
        EnumProperty(DbContentProperty dbProperty, Object dbDefault, Map settings)
        {
            super(dbProperty, dbDefault, settings);
        }

        /**
         * The selection list, or null when the property has none.
         */
        public DataType getPropertyType() throws DataException
        {
            int id = ((DbEnumerationProperty)dbProperty).enumerationId;
            // -1 means no list is set.
            return (id == -1) ? null : (DataType)getOwner().getDirectoryObject(id);
        }

        public int getStyle()
        {
            return ((DbEnumerationProperty)dbProperty).renderingStyle;
        }

        public void setStyle(int style)
        {
            ((DbEnumerationProperty)dbProperty).renderingStyle = style;
        }
    }

    static class ItemNameProperty implements ContentType.ItemNameProperty
    {
        private String displayName;
        private String description;

        public String getDisplayName()
        {
            return displayName;
        }

        public void setDisplayName(String displayName)
        {
            this.displayName = displayName;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }
    }

    public static class DirectoryClass extends RdbiDirectoryClass
    {
        public Class getInterface()
        {
            return ContentType.class;
        }

        public RdbiDirectoryObject createObject(RdbiSiteRep siteRep) throws DataException
        {
            return new RdbiContentType(siteRep);
        }

        public RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent dbDirContent) throws DataException
        {
            // true: the object has a stored record.
            return new RdbiContentType(siteRep, true, (DbContentType)dbDirContent);
        }

        public RdbiDirectoryObject getArchivedObject(RdbiSiteRep siteRep, DbDirectoryItem archive) throws DataException
        {
            // true for archived, so later loads read the archived version.
            return new RdbiContentType(siteRep, true, new DbContentType(archive, null), true);
        }
    }

    private final boolean archived;
    /**
     * Until the full record is read, only one of these two is set; createDbContentType clears
     * dbDirItem.
     */
    private DbDirectoryItem dbDirItem = null;
    private DbContentType dbContentType = null;
    /**
     * The wrapper cache; null means rebuild from the record on next use.
     */
    private List properties = null;
}
