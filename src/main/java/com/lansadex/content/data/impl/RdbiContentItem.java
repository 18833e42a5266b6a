package com.lansadex.content.data.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.ArchivedVersionTools;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.PrimaryType;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.ScheduleToolbox;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataMissingRequiredPropertiesException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataPropertyValueException;
import com.lansadex.content.rdbms.DbArchiveRequest;
import com.lansadex.content.rdbms.DbCollection;
import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbEditLockType;
import com.lansadex.content.rdbms.DbEnumeration;
import com.lansadex.content.rdbms.DbEnumerationProperty;
import com.lansadex.content.rdbms.DbFile;
import com.lansadex.content.rdbms.DbImage;
import com.lansadex.content.rdbms.DbItemRef;
import com.lansadex.util.ByteArraySource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * RdbiContentItem is the RDBMS implementation of a content item.
 * 
 * <p>RdbiContentItem contains the dirItem and contentItem database data types
 * as instance variables.</p>
 */
class RdbiContentItem extends RdbiDirectoryObject implements ContentItem
{
    protected static final long serialVersionUID = 7084153461477957109L;

    /** Logger for this class */
    private static final Log LOG = LogFactory.getLog(RdbiContentItem.class);

    private ContentItemVersionTools versionTools;

    /** Version number of the content item, 0 for the active version (initialized in constructors) */
    private int dbVersionNumber = 0;

    /** Database ID for active and archived content items (initialized in constructors) */
    private int dbDirId = -1;

    /** Directory Item database object */
    private DbDirectoryItem dbDirItem = null;

    /** Content Item database object */
    private DbContentItem dbContentItem = null;

    /** Content Type (construct on demand in getContentType()) */
    private RdbiContentType contentType = null;
    
    /** The schedule item for this content item (set in importDocument()) */
    private RdbiScheduleItem scheduleItem = null;
    
    /** Workflow Item ID (construct on demand in getWorkflowItem()) */
    private int workflowItemId = 0;
    /** Workflow Item (construct on demand in getWorkflowItem()) */
    private WorkflowItem workflowItem = null;

    /**
     * Constructs an active ContentItem with a particular directory id. 
     * @param owner the SiteRep owner of this ContentItem.
     * @param directoryId the directory id (dirItemId).
     */
    public RdbiContentItem(OwningSite owner, int directoryId)  
    {
        this(owner, true, false, directoryId, 0);
    }

    /**
     * Constructs ContentItem with a particular directory id. 
     * Setting versionNumber to 0 indicates the current version as it is the 
     * default version.
     * @param owner the SiteRep owner of this ContentItem.
     * @param directoryId the directory id (dirItemId).
     * @param versionNumber the version id of the ContentItem.
     */
    public RdbiContentItem(OwningSite owner, int directoryId, int versionNumber)  
    {
        this(owner, true, false, directoryId, versionNumber);
    }

    /**
     * Constructs a ContentItem that has not yet been saved to the database.
     * @param owner the SiteRep owner of this DirectoryObject.
     */
    public RdbiContentItem(OwningSite owner)
    {
        // A new item gets a fresh unique id before it is ever inserted, so dbDirId is valid before
        // the item is saved.
        this(owner, false, false, owner.generateUniqueIdValue(), 0);
        // The empty DbContentType is only a placeholder; the real type is set up later, for
        // example by load() or import.
        this.dbContentItem = new DbContentItem(dbDirId, new DbContentType());
        this.dbDirItem = dbContentItem.directoryItem;
    }

    /**
     * Constructs an active ContentItem of a particular ContentType. 
     * @param owner the SiteRep owner of this ContentItem.
     * @param type the ContentType of this ContentItem.
     */
    public RdbiContentItem(OwningSite owner, RdbiContentType type) throws DataException
    {
        this(owner, false, type, owner.generateUniqueIdValue());
    }

    /**
     * Constructs an active ContentItem with a known DbDirectoryItem. 
     * @param owner the SiteRep owner of this ContentItem.
     * @param type the ContentType of this ContentItem.
     * @param item the Directory Item from the database.
     */
    public RdbiContentItem(OwningSite owner, RdbiContentType type, DbDirectoryItem item)
            throws DataException 
    {
        this(owner, true, type, item.directoryId);
    }

    /**
     * Constructs an RdbiContentItem and initializes the property values.
     * @param owner the SiteRep owner of this DirectoryObject.
     * @param wasArchived is true if the object was archived.
     * @param type the ContentType of this ContentItem.
     * @param directoryId the directory id (dirItemId).
     */
    private RdbiContentItem(OwningSite owner, boolean wasArchived,
            RdbiContentType type, int directoryId) throws DataException  
    {
        this(owner, false, wasArchived,
                new DbContentItem(
                    directoryId, (DbContentType)type.getDbDirectoryContent()));
        initPropertyValues();
    }
    
    /**
     * Constructs a ContentItem from a DbContentItem.  Used for loading
     * directory objects from the database
     * @param owner the SiteRep owner of this DirectoryObject.
     * @param hasRep is false if the DirectoryObject has never been saved.
     * It should be true for active or archived directory objects, 
     * not new ones.
     * @param wasArchived is true if the object was archived.
     */
    private RdbiContentItem(OwningSite owner, boolean hasRep, 
            boolean wasArchived, DbContentItem dbContentItem) throws DataException  
    {
        // The version number is always 0 here, so an item built from a DbContentItem is always
        // given the active version tools.
        this(owner, hasRep, wasArchived, dbContentItem.directoryItem.directoryId, 0);
        this.dbDirItem = dbContentItem.directoryItem;
        // When the DbContentItem has no content type, this.dbContentItem stays null and is
        // selected from the database later by createDbContentItem().
        if (dbContentItem.contentType != null)
        {
            //If setting this.dbContentItem to something with a contentType,
            //we set this.contentType (rdbi) to something consistent
            this.dbContentItem = dbContentItem;
            updateContentType();
        }
    }

    /**
     * Constructs a ContentItem for a directory id and version number. 
     * @param owner the SiteRep owner of this ContentItem.
     */
    private RdbiContentItem(OwningSite owner, boolean hasRep, boolean wasArchived, 
            int directoryId, int versionNumber)  
    {
        super(owner, hasRep, wasArchived);
        this.dbDirId = directoryId;
        this.dbVersionNumber = versionNumber;
        // Version 0 means the active item; any other number selects the archived row, so every
        // later select goes to the matching table and version.
        if (dbVersionNumber == 0)
        {
            setVersionTools(new ContentItemActiveTools());
        }
        else
        {
            setVersionTools(new ContentItemArchivedTools());
        }
    }

    /**
     * Initialize the property values for this ContentItem.
     */
    private void initPropertyValues() throws DataException
    {
        RdbiContentType type = (RdbiContentType)this.getContentType();
        List propList = type.getPropertyList();
        int nProperties = propList.size();
        
        // Preallocate the array list for the values
        List initialValues = new ArrayList(nProperties);
        
        for (int i = 0; i < nProperties; i++)
        {
            StructuredType.Property property = type.getProperty(i);
            // Defaults are copied per item so that edits to this item never change the shared
            // default held by the content type; types not listed in the switch are treated as
            // immutable and shared.
            Object defaultValue = property.getDefaultValue();
            if (null != defaultValue)
            {
                int typeId = property.getPropertyTypeId();
                switch (typeId)
                {
                    case DbContentProperty.Types.COLLECTION:
                        // A fresh list means adding to or removing from this item's collection
                        // leaves the type's default list untouched.
                        defaultValue = new ArrayList((Collection)defaultValue);
                        break;
                        
                    case DbContentProperty.Types.DATE:
                        // Date is mutable, so the default is cloned rather than shared.
                        defaultValue = ((Date)defaultValue).clone();
                        break;
                        
                    case DbContentProperty.Types.FILE:
                    case DbContentProperty.Types.IMAGE:
                        {
                            FilePropertyValue file = (FilePropertyValue)defaultValue;
                            FilePropertyValue copyFile = null;
                            // An image copy also has to carry the width and height, which a plain file
                            // copy has no place for.
                            if (typeId == DbContentProperty.Types.FILE)
                            {
                                copyFile = new RdbiFilePropertyValue(getOwner());
                            }
                            else
                            {
                                ImagePropertyValue image = (ImagePropertyValue)file;
                                ImagePropertyValue copyImage = new RdbiImagePropertyValue(getOwner());
                                copyImage.setWidth(image.getWidth());
                                copyImage.setHeight(image.getHeight());        
                                copyFile = copyImage;
                            }
                            copyFile.setName(file.getName());
                            // The contents are taken from the default value, so the new property
                            // value gets the same file data under its own value object.
                            copyFile.setContents(file);
                            defaultValue = copyFile;
                        }
                        break;
                    // Other objects are immutable
                }
            }
            
            // The value is stored in database form (references, files, enumerations converted), so
            // the values list always holds Db objects, never API objects.
            Object propValue = getDbPropertyValue(property.getPropertyType(), defaultValue);

            initialValues.add(propValue);
        }
        
        // The list is replaced wholesale, one entry per property in property order; its index i
        // must match property index i of the content type.
        dbContentItem.values = initialValues;
    }

    /**
     * Saves a new ContentItem object to the database.
     */
    public void dbInsert() throws DataException
    {
        getRdbmsApi().getContentItems().insert(dbContentItem);        
    }

    /**
     * You shouldn't call this method from a ContentItem.
     */
    public void dbRestore()
    {
        // Should never be called!
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the data for item from the database. The DbContentItem 
     * object becomes a field of this object.
     */
    public void dbSelect() throws DataException
    {
        // Always replaces the cached objects with a fresh database read; the content type is
        // recomputed afterwards because it depends on dbDirItem.itemMetaId.
        this.dbContentItem = this.versionTools.selectContentItem();
        this.dbDirItem = dbContentItem.directoryItem;
        updateContentType();
    }

    /**
     * Writes the data for item to the database.
     */
    public void dbUpdate() throws DataException
    {
        // Ensures dbContentItem is loaded, so update never writes a null object.
        this.createDbContentItem();
        getRdbmsApi().getContentItems().update(dbContentItem);
    }

    /**
     * Deletes an ContentItem from the database.
     */
    public void dbDelete() throws DataException
    {
        // The workflow item is removed before the content row; looking it up after the delete
        // could fail because the item is already gone.
        this.deleteWorkflow();
        getRdbmsApi().getContentItems().delete(dbDirId);
    }

    private void deleteWorkflow() throws DataException {
        WorkflowToolbox wfTools = getSite().getWorkflowToolbox();
        WorkflowItem wfitem = wfTools.getWorkflowItem(this, true);
        if(wfitem != null && !wfitem.isDeleted())
        {
            wfitem.delete();
        }
    }

    /**
     * Erases this ContentItem and resets its property values.
     */
    public void dbErase() throws DataException
    {
        // The item must be loaded before the superclass erases it, because initPropertyValues()
        // below writes into dbContentItem.values.
        this.createDbContentItem();
        super.dbErase();
        // Reset the property values to their defaults.
        this.initPropertyValues();
    }

    /**
     * Saves the ContentItem.
     * @return the result of the superclass save
     */
    public Object save() throws DataException
    {
        // Loaded first so the superclass save always has a dbContentItem to write.
        this.createDbContentItem();
        Object result = super.save();
    
        // Save the schedule item set up during import, then release it.
        if (scheduleItem != null)
        {
            // The schedule is saved only if import left it in edit mode; cancel() then releases
            // the edit state.
            if (scheduleItem.amEditing())
            {
                scheduleItem.save();
                scheduleItem.cancel();
            }
            // Cleared whether or not it was saved, so a later save never saves the same schedule
            // twice.
            scheduleItem = null;
        }
        return result;
    }

    /**
     * Loads object from the Database and populates database fields.
     */
    public void load(boolean partial) throws DataException
    {
        super.load(partial);
        if (!partial)
        {
            // The content type is loaded and written back into dbContentItem so the values list
            // and the type's property list describe the same type.
            this.createDbContentItem();
            this.getContentType().load();
            dbContentItem.contentType = this.getDbContentType();
            
            // Make sure we have a value for every property in the object.
            while (dbContentItem.values.size() < dbContentItem.contentType.properties.size())
            {
                dbContentItem.values.add(null);
            }
        }
    }

    /**
     * Revert to previous version of itself. You can't call revert on content items
     * that are checked in.  This version of revert should only be called when you
     * have initiated an edit.  If you open an existing content item and immediately
     * call revert, that is a violation of the contract.
     *
     * @param archivedVersion the archived version to revert to
     */
    public void revert(ArchivedVersion archivedVersion) throws DataException
    {
        // The superclass handles the directory-level revert first; the property values are then
        // replaced from the archived version.
        super.revert(archivedVersion);

        RdbiContentItem archivedItem = (RdbiContentItem)archivedVersion.getContent();
        // The archived item must be loaded before its DbContentItem is read.
        archivedItem.load();
        
        DbContentItem dbArchivedItem = 
                (DbContentItem)archivedItem.getDbDirectoryContent();

        // Reloading gets the current content type, which the revert maps the archived values onto;
        // for example, archived values for a type that later gained a property are fitted to the
        // current property list.
        this.load();
        dbContentItem.values = getRdbmsApi().getContentItems().revertContentItemValues(
                getDbContentType(), dbArchivedItem);                                                        
    }

    /**
     * Create a new ContentItem which is a copy of this one.
     * @return the new ContentItem object
     */
    public Folderable copy() throws DataException
    {
        return copy((ContentType)this.getType());
    }

    /**
     * Create a new ContentItem which is a copy of this one.
     * @return the new ContentItem object
     */
    public ContentItem copy(ContentType contentType) throws DataException
    {
        ContentItemToolbox toolbox = getSite().getContentItemToolbox();
        ContentItem copy = toolbox.createContentItem(contentType);

        // The directory data is copied before the properties; the loop below reads the properties
        // of this item's own type by index.
        RdbiDirectoryObject.copyDirectoryObject(this, copy);
        ContentItem item = (ContentItem)this;
        ContentType dataType = (ContentType)item.getType();
        
        List propertyList = dataType.getPropertyList();
        int size = propertyList.size();

        // Properties are copied by position, so the target type passed in must line up index for
        // index with this item's type, or values land on the wrong properties.
        for (int i = 0; i < size; i++)
        {
            StructuredType.Property property = (StructuredType.Property)propertyList.get(i);
            DataType type  = property.getPropertyType();
            String typeKey = type.getTypeKey();
            Object value = item.getPropertyValue(i);

            Object copyValue = null;
            if (null != value)
            {
                if (typeKey.equals("type.date"))
                {
                    // A mutable Date is cloned so the two items never share one instance.
                    copyValue = ((Date)value).clone();
                }
                else if (typeKey.equals("type.reference"))
                {
                    // immutable
                    copyValue = value;
                }
                else if (typeKey.equals("type.collection"))
                {
                    // A new list; the referenced items themselves are shared, not copied.
                    copyValue = new ArrayList((Collection)value);
                }
                else if (typeKey.equals("type.file") ||
                         typeKey.equals("type.image"))
                {
                    FilePropertyValue file = (FilePropertyValue)value;
                    FilePropertyValue copyFile = null;
    
                    if (typeKey.equals("type.file"))
                    {
                        copyFile = toolbox.createFilePropertyValue();
                    }
                    else
                    {
                        ImagePropertyValue image = (ImagePropertyValue)file;
                        ImagePropertyValue copyImage = toolbox.createImagePropertyValue();
                        copyImage.setWidth(image.getWidth());
                        copyImage.setHeight(image.getHeight());        
                        copyFile = copyImage;
                    }
                    copyFile.setName(file.getName());
                    // The file bytes come from the source value, so the copy's file has its own
                    // value object with the same contents.
                    copyFile.setContents(file);
                    copyValue = copyFile;
                }
                else
                {
                    // Other types are immutable, or they pass-by-value
                    copyValue = value;
                }
            }
            copy.setPropertyValue(i, copyValue);
        }

        return copy;
    }

    /**
     * Exports the object as a document.
     */
    public Document exportDocument() throws DataException
    {
        Document document = super.exportDocument();
        Element eObject = document.getRootElement();
        
        // Records the content type as the item's meta item in the export document.
        addExportMetaItem(document, (RdbiContentType)this.getContentType());
   
        Element eSchedule = eObject.addElement("scheduleItem");        
        ScheduleToolbox toolbox = this.getSite().getScheduleToolbox();
        Set schedules = toolbox.getScheduleItemsByItemId(this.getUniqueId());
        // Only the first schedule found is exported; an item with no schedule still gets an empty
        // scheduleItem element.
        if (schedules.size() > 0)
        {
            RdbiScheduleItem schedule = (RdbiScheduleItem)schedules.iterator().next();
            addExportElement(eSchedule, "enabled", String.valueOf(schedule.isEnabled()));
            addExportElement(eSchedule, "operationType", String.valueOf(schedule.getOperationType()));
            addExportDateElement(eSchedule, "beginDate", schedule.getBeginDate());
        }

       Element eBody = eObject.addElement("body");
       Element eProperties = eBody.addElement("properties");
       
        Iterator dbProperties = this.getDbContentType().properties.iterator();
        OwningSite owner = getOwner();
        // Starts at -1 because the index is incremented before use, so the first property is
        // exported with index 0.
        int index = -1;
        while (dbProperties.hasNext())
        {
            DbContentProperty dbProperty = (DbContentProperty)dbProperties.next();
            Element eProperty = eProperties.addElement("property");
            addExportAttribute(eProperty, "name", dbProperty.propertyName);
            addExportAttribute(eProperty, "type", 
                    DbContentProperty.Types.names.getName(dbProperty.propertyType));
            addExportAttribute(eProperty, "uuid", dbProperty.uuid);
            // Values are read by position, which relies on values and properties being in the same
            // order.
            exportPropertyValue(owner, document, dbProperty, dbContentItem, 
                    eProperty, ++index);
        }

        return document;
    }

    /**
     * Exports a property value.
     */
    public static void exportPropertyValue(
            OwningSite owner,
            Document document, 
            DbContentProperty dbProperty,
            DbContentItem dbContentItem,
            Element eProperty,
            int index)
    throws DataException
    {
        Element eValue = eProperty.addElement("value");

        Object dbValue = dbContentItem.values.get(index);
        if (dbValue == null)
        {
            // An empty value element is still written for a null value, so import can tell the
            // property is present but unset.
            return;
        }

        switch (dbProperty.propertyType)
        {
            case DbContentProperty.Types.BOOLEAN:
            case DbContentProperty.Types.INTEGER:
            case DbContentProperty.Types.DOUBLE:
            case DbContentProperty.Types.SHORT_TEXT:
                eValue.setText(dbValue.toString());
                break;

            case DbContentProperty.Types.DATE:
                eValue.setText(formatExportDate((Date)dbValue));
                break;

            case DbContentProperty.Types.LONG_TEXT:
                // CDATA keeps markup inside long text from being parsed as XML.
                eValue.addCDATA(dbValue.toString());
                break;
                                    
            case DbContentProperty.Types.FILE:
            case DbContentProperty.Types.IMAGE:
            {
                DbFile dbFile = (DbFile)dbValue;
                addExportAttribute(eValue, "name", dbFile.fileName);
                addExportAttribute(eValue, "size", 
                        new Long(dbFile.fileContents.getFileSize()));
                if (dbProperty.propertyType == DbContentProperty.Types.IMAGE)
                {
                    // For an image the value is a DbImage, so the cast is valid here.
                    DbImage dbImage = (DbImage)dbValue;
                    addExportAttribute(eValue, "width", 
                            new Integer(dbImage.hSize));
                    addExportAttribute(eValue, "height", 
                            new Integer(dbImage.vSize));
                }
                addExportAttribute(eValue, "uuid", dbFile.fileContents.getUUID());
                break;
            }   

            case DbContentProperty.Types.ITEM_REF:
            {
                // A reference to an item that no longer exists resolves to null, and the value
                // element is then left empty.
                RdbiContentItem item = (RdbiContentItem)getPropertyValue(owner, dbValue, dbProperty);
                if (item != null)
                {
                    addExportAttribute(eValue, "name", item.getName());
                    addExportAttribute(eValue, "uuid", item.getUUID());
                    // Each referenced item is recorded in the document so it can be resolved by
                    // UUID on import.
                    addExportReference(document, item);
                }
            }
            break;
                                    
            case DbContentProperty.Types.COLLECTION:
            {
                Element eItemRefs = eValue.addElement("items");                 
                List list = (List)getPropertyValue(owner, dbValue, dbProperty);
                Iterator i = list.iterator();
                while (i.hasNext())
                {
                    RdbiContentItem item = (RdbiContentItem)i.next();
                    Element eItemRef = eItemRefs.addElement("item");                 
                    addExportAttribute(eItemRef, "name", item.getName());
                    addExportAttribute(eItemRef, "uuid", item.getUUID());
                    addExportReference(document, item);
                }
            }
            break;
                        
            case DbContentProperty.Types.ENUMERATION:
            {
                DbEnumerationProperty.Value dbEnumValue = (DbEnumerationProperty.Value)dbValue;
                // Enumeration entries are exported by UUID and text rather than numeric id; ids
                // are local to one database, UUIDs carry across.
                if (dbEnumValue.selected.size() > 0)
                {
                    Element eSelected = eValue.addElement("selected");                 
                    DbEnumerationProperty dbEnumProp = (DbEnumerationProperty)dbProperty;
                    DbEnumeration dbEnum = (DbEnumeration)
                            owner.getRdbmsApi().getEnumerations().select(
                                    dbEnumProp.enumerationId);
                    Iterator selected = dbEnumValue.selected.iterator();
                    while (selected.hasNext())
                    {
                        int id = ((Integer)selected.next()).intValue();
                        Iterator entries = dbEnum.entries.iterator();
                        while (entries.hasNext())
                        {
                            DbEnumeration.Entry entry = (DbEnumeration.Entry)entries.next();
                            // The match is by database id; a selected id with no entry exports
                            // nothing.
                            if (entry.id == id)
                            {
                                Element eEnumValue = eSelected.addElement("value");                 
                                addExportAttribute(eEnumValue, "uuid", entry.uuid);
                                eEnumValue.setText(entry.value);
                                break;
                            }
                        }
                    }
                }
            }
            break;

            default:
                throw new IllegalArgumentException(
                        "dbProperty.propertyType: " + dbProperty.propertyType);
        }
    }

    /**
     * Imports the object from a document.
     */
    public void importDocument(Document document)
    throws DataException
    {
        // Type 2 is the kind of object looked up for the meta item; the content type is resolved
        // from the document, keeping the current one as the fallback.
        dbDirItem.itemMetaId = importObjectElement(
                document, "/object/directoryItem/metaItem", 
                dbDirItem.itemMetaId, DbDirectoryItem.Types.CONTENT_TYPE, false);
 
        OwningSite owner = getOwner();
        // The importer is always closed, even when import fails partway.
        Importer importer = new Importer(document);
        try
        {
            Element eObject = document.getRootElement();
            Element eSchedule = eObject.element("scheduleItem");
            if (eSchedule != null)
            {
                ScheduleToolbox toolbox = this.getSite().getScheduleToolbox();
                Set schedules = toolbox.getScheduleItemsByItemId(this.getUniqueId());
                // An existing schedule is reused, so importing again updates it instead of adding
                // a second one.
                if (schedules.size() > 0)
                {
                    this.scheduleItem = (RdbiScheduleItem)schedules.iterator().next();
                }
                else
                {
                    this.scheduleItem = (RdbiScheduleItem)toolbox.createScheduleItem();
                }
                // The schedule is opened for edit here and saved and released only in save();
                // save() must follow import or the edit stays open.
                if (!this.scheduleItem.amEditing())
                {
                    this.scheduleItem.edit();
                }
                this.scheduleItem.setItemIds(Collections.singleton(this.getUniqueId()));
                // Each missing element keeps the schedule's current value.
                this.scheduleItem.enable(importBooleanElement(eSchedule, "enabled", this.scheduleItem.isEnabled()));
                this.scheduleItem.setBeginDate(importDateElement(eSchedule, "beginDate", this.scheduleItem.getBeginDate()));
                this.scheduleItem.setOperationType(importIntElement(eSchedule, "operationType", this.scheduleItem.getOperationType()));
            }
           
            // Properties are matched by UUID, not by name or position, so an export stays
            // importable after properties are renamed or reordered.
            Map dbProperties = new HashMap();
            Map positions = new HashMap();
            DbContentType dbContentType = getDbContentType();
            for (int i = 0; i < dbContentType.properties.size(); i++)
            {
                DbContentProperty dbProperty = (DbContentProperty)dbContentType.properties.get(i);
                dbProperties.put(dbProperty.uuid, dbProperty);
                positions.put(dbProperty.uuid, new Integer(i));
            }

            // Padding makes sure the positions taken from the type are valid indexes into values.
            while (dbContentItem.values.size() < dbContentType.properties.size())
            {
                dbContentItem.values.add(null);
            }

            Element eBody = eObject.element("body");
            if (eBody != null)
            {
                Element eProperties = eBody.element("properties");
                if (eProperties != null)
                {
                    Iterator i = eProperties.elementIterator();
                    while (i.hasNext())
                    {
                        Element eProperty = (Element)i.next();                                 
                        String uuid = eProperty.attributeValue("uuid");
                        DbContentProperty dbProperty = (DbContentProperty)dbProperties.get(uuid);
                        Element eValue = eProperty.element("value");
                        // Properties unknown to this type, and properties without a value element,
                        // are skipped and keep their current values.
                        if (dbProperty != null && eValue != null)
                        {
                            Object dbValue = importPropertyValue(owner, dbProperty, eValue);
                            int position = ((Integer)positions.get(uuid)).intValue();
                            dbContentItem.values.set(position, dbValue);
                        }
                    }
                }
            }
            
            importer.finish();
        }
        finally
        {
            importer.close();
        }
    }

    /**
     * Imports a property value from an export document.
     */
    public static Object importPropertyValue(
            OwningSite owner,
            DbContentProperty dbProperty,
            Element eValue)
    throws DataException
    {
        Object dbValue = null;

        switch (dbProperty.propertyType)
        {
            case DbContentProperty.Types.BOOLEAN:
                dbValue = parseImportBoolean(eValue.getText(), null);
                break;
            case DbContentProperty.Types.INTEGER:
                dbValue = parseImportInteger(eValue.getText(), null);
                break;
            case DbContentProperty.Types.DOUBLE:
                dbValue = parseImportDouble(eValue.getText(), null);
                break;
            case DbContentProperty.Types.SHORT_TEXT:
                dbValue = eValue.getText();
                break;

            case DbContentProperty.Types.LONG_TEXT:
                dbValue = eValue.getText();
                break;

            case DbContentProperty.Types.DATE:
                dbValue = parseImportDate(eValue.getText(), null);
                break;

            case DbContentProperty.Types.FILE:
            case DbContentProperty.Types.IMAGE:
            {
                String name = eValue.attributeValue("name");
                String width = eValue.attributeValue("width");
                String height = eValue.attributeValue("height");
                // A file or image element with none of these attributes, as written for a null
                // value, imports as null.
                if (name != null || width != null || height != null)
                {
                    DbFile dbFile;
                    if (dbProperty.propertyType == DbContentProperty.Types.FILE)
                    {
                        dbFile = new DbFile();
                    }
                    else
                    {
                        dbFile = new DbImage();
                        DbImage dbImage = (DbImage)dbFile;
                        dbImage.hSize = 
                                parseImportInteger(width, new Integer(dbImage.hSize));
                        dbImage.vSize = 
                                parseImportInteger(height, new Integer(dbImage.vSize));
                    }

                    dbFile.fileName = name;
                    // Only the name and dimensions come from the document; the contents are a
                    // fresh empty file, since export never includes the bytes.
                    dbFile.fileContents = owner
                            .getRdbmsApi().getContentItems().insertFileContents(
                                    new ByteArraySource(new byte[0]));
                    dbValue = dbFile;
                }
                break;
            }

            case DbContentProperty.Types.ITEM_REF:
            {
                // Type 3 is the kind looked up for a referenced item; -1 means it could not be
                // resolved, and the reference is then left null.
                int id = importObjectElement(
                        owner.getSiteRep(), eValue, 
                        -1, DbDirectoryItem.Types.CONTENT_ITEM, true);
                if (id != -1)
                {
                    dbValue = new DbItemRef(id);
                }
                break;
            }
            
            case DbContentProperty.Types.COLLECTION:
            {
                List dbItems = new ArrayList();
                // A collection always imports as a collection, empty when no items resolve.
                dbValue = new DbCollection(dbItems);
                Element eItems = eValue.element("items");
                if (eItems != null)
                {
                    Iterator iterator = eItems.elementIterator();
                    while (iterator.hasNext())
                    {
                        Element eItem = (Element)iterator.next();                                 
                        int id = importObjectElement(
                                owner.getSiteRep(), eItem, 
                                -1, DbDirectoryItem.Types.CONTENT_ITEM, true);
                        if (id != -1)
                        {
                            dbItems.add(new DbItemRef(id));
                        }
                    }
                }
                break;
            }
            
            case DbContentProperty.Types.ENUMERATION:
            {
                DbEnumerationProperty.Value dbEnumValue = new DbEnumerationProperty.Value();
                Element eSelected = eValue.element("selected");
                if (eSelected != null)
                {
                    DbEnumerationProperty dbEnumProp = (DbEnumerationProperty)dbProperty;
                    DbEnumeration dbEnum = (DbEnumeration)
                            owner.getRdbmsApi().getEnumerations().select(
                                    dbEnumProp.enumerationId);
                    Iterator values = eSelected.elementIterator();
                    while (values.hasNext())
                    {
                        Element eEnumValue = (Element)values.next();
                        String valueUUID = eEnumValue.attributeValue("uuid");         
                        Iterator entries = dbEnum.entries.iterator();
                        while (entries.hasNext())
                        {
                            DbEnumeration.Entry entry = (DbEnumeration.Entry)entries.next();
                            // Selected values are matched by entry UUID; unknown UUIDs are dropped
                            // instead of failing the import.
                            if (entry.uuid.equals(valueUUID))
                            {
                                dbEnumValue.selected.add(new Integer(entry.id));
                                break;
                            }
                        }
                    }
                }
                dbValue = dbEnumValue;
                break;
            }

            default:
                throw new IllegalArgumentException(
                        "dbProperty.propertyType: " + dbProperty.propertyType);
        }

        return dbValue;
    }

    //**********************************************************************/
    //**********************************************************************/
    // Lockable
    //**********************************************************************/
    //**********************************************************************/
    /**
     * Called when locks are acquired.  Acquires the locks on the objects
     * this content item depends on.
     * @param lockType the type of lock to apply to this object
     * @param lockManager the edit lock manager doing this request
     */
    public void lockAcquired(EditLocks.Manager lockManager, 
            DbEditLockType lockType)
            throws DataException
    {
        super.lockAcquired(lockManager, lockType);
        
        // An edit lock pins everything this item depends on: its type, the selection lists its
        // properties use, and the items it refers to.
        if (lockType == EditLocks.Lockable.EDIT_LOCK)
        {
            // Need READ_LOCK to prevent deletion of Type. 
            RdbiContentType type = (RdbiContentType)getContentType();
            // A read lock on the type stops the type from being deleted while this item is being
            // edited.
            lockManager.acquire(EditLocks.Lockable.READ_LOCK, type);

            // Acquire READ_LOCKS on all of the enumerations used by this content item.
            Iterator i = type.getPropertyList().iterator();
            while (i.hasNext())
            {
                StructuredType.Property property = (StructuredType.Property)i.next();
                DataType datatype = property.getPropertyType();
                if (datatype instanceof RdbiSelectionList)
                {
                    RdbiSelectionList list = (RdbiSelectionList)datatype;
                    lockManager.acquire(EditLocks.Lockable.READ_LOCK, list);
                }
            }
            
            // Need REFERENCE_LOCKS on all of the 
            // items referred to by this content item (pointer and collection).
            i = dbContentItem.itemRefIterator();
            while (i.hasNext())
            {
                DbItemRef ref = (DbItemRef)i.next();
                RdbiContentItem item = getContentItem(getOwner(), ref);
                if (item != null)
                {
                    lockManager.acquire(EditLocks.Lockable.REFERENCE_LOCK, item);
                }
            }
        }
        else if (lockType == EditLocks.Lockable.REFERENCE_LOCK 
                || lockType == EditLocks.Lockable.READ_LOCK)
        {
            // Need REFERENCE_LOCK (not READ_LOCK) on type.
            RdbiContentType type = (RdbiContentType)getContentType();
            // Read and reference locks on the item only need a reference lock on the type.
            lockManager.acquire(EditLocks.Lockable.REFERENCE_LOCK, type);
        }
    }
    
    //**********************************************************************/
    //**********************************************************************/
    // Database objects
    //**********************************************************************/
    //**********************************************************************/
    /** 
     * Gets the directory content object for this content item.
     * @return the dbContentItem object
     */
    public DbDirectoryContent getDbDirectoryContent() throws DataException
    {
        this.createDbContentItem();
        return this.dbContentItem;
    }

    /** 
     * Gets the directory item object for this content item.
     * @return the dbDirItem object
     */
    public DbDirectoryItem getDbDirectoryItem() throws DataException
    {
        this.createDbDirItem();
        return this.dbDirItem;
    }

    /** 
     * Gets the directory ID for this content item.
     * @return the dbDirId object
     */
    public int getDbDirectoryId()
    {
        // No need to create dbDirItem
        return this.dbDirId;
    }
    
    /** Computes the size of the directory object. */
    protected int computeSize() throws DataException
    {   
        int size = 0;
        // Touches dbContentItem directly with no load, so an item whose values are not loaded yet
        // has size 0.
        List valueList = (null == this.dbContentItem) ? null : this.dbContentItem.values;
        if (null != valueList)
        {
            Iterator propIter = valueList.iterator();
            while (propIter.hasNext())
            {
                Object value = propIter.next();
                size += this.computePropertySize(value);
                // For system types only the first file value is counted, together with any values
                // before it.
                if (this.getContentType().isSystemType() && value instanceof DbFile)
                {
                    // For system types, stop after the first file value.
                    break;
                }
            }
        }
        
        return size;
    }

    /** Computes the size of a property value during computeSize(). */
    protected int computePropertySize(Object value)
    {
        int propSize = -1;
        if (null == value)
        {
            propSize = 0;
        }
        else
        {
            // File values report their own size
            try
            {
                // A cast instead of instanceof: non-file values throw ClassCastException and leave
                // propSize at -1.
                DbFile fileData = (DbFile)value;
                FilePropertyValue fileValue = new RdbiFilePropertyValue(this.getOwner(), fileData);
                propSize = (int)fileValue.getSize();
            }
            catch(ClassCastException cce) {};
    
            // Values that are not files fall back to their serialized size in bytes.
            if (propSize == -1)
            {
                ObjectOutputStream objStream = null;
                try
                {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    objStream = new ObjectOutputStream(byteStream);
                    objStream.writeObject(value);
                    objStream.flush();
                    propSize = byteStream.size();
                }
                catch(IOException ioe) {}
                finally
                {
                    try
                    {
                        if (null != objStream) objStream.close();
                    }
                    catch(IOException ex) {}
                }
            }
        }

        // When serialization fails, the length of the string form is used.
        if (propSize == -1)
        {
            propSize = value.toString().length();
        }

        return propSize;
    }

    //**********************************************************************/
    //**********************************************************************/
    // DirectoryVersionTools 
    //**********************************************************************/
    //**********************************************************************/
    /**
     * Sets the versionTools appropriate for this object's version ID.
     */
    public void setVersionTools(DirectoryVersionTools versionTools)
    {
        super.setVersionTools(versionTools);
        // Kept here as the narrower type so the select methods can be called without a cast each
        // time.
        this.versionTools = (ContentItemVersionTools)versionTools;
    }

    
    //**********************************************************************/
    //**********************************************************************/
    // Publishable interface
    //**********************************************************************/
    //**********************************************************************/
    /**
     * Returns true if this item is publishable, as defined by the contentType.
     * @return true if publishable, false otherwise.
     */
    public boolean isPublishable() throws DataException
    {
        return getContentType().isPublishable();
    }

    /**
     * Returns the objects that refer to this content item.
     * @return set of dependent objects.
     */
    public Set getDependencies() throws DataException
    {
        // Return a HashSet so that there are no duplicate objects.
        Set ids = getRdbmsApi().getContentItems()
                .selectContentItemIdsByContentItemId(this.dbDirId);
        // The HashSet removes duplicates when several references lead to the same item.
        return new HashSet(getSiteRep().getUniqueObjects(ids));
    }

    /**
     * Adds an item to the items that this item relates to.
     * @param publishable the item to add
     */
    public void addRelatedItem(Publishable publishable) throws DataException
    {
        // The set from getRelatedItems() is changed and then saved back; without setRelatedItems
        // the addition would not be stored.
        Set related = getRelatedItems();
        related.add(publishable);
        this.setRelatedItems(related);
    }

    /**
     * Adds a path to the items that this item relates to.
     * @param path the path to add
     */
    public void addRelatedPath(String path) throws DataException
    {
        Set related = getRelatedItems();
        related.add(path);
        this.setRelatedItems(related);
    }

    /**
     * Returns the set of related items and paths, or an empty set if none
     * are stored.
     * @return set of related items.
     */
    public Set getRelatedItems() throws DataException
    {
        Set related = (Set)getKeyedAttribute(AttributeKeys.RELATED_ITEMS);
        if (null == related)
        {
            // A new empty set is returned but not stored, so nothing is written until
            // setRelatedItems is called.
            related = new HashSet();
        }
        return related;
    }

    /**
     * Sets the related items.
     * See getRelatedItems for more information.
     * @param items the set of items (Publishable or String object paths)
     */
    public void setRelatedItems(Set items) throws DataException
    {
        this.setKeyedAttribute(AttributeKeys.RELATED_ITEMS, items);
    }

    //**********************************************************************/
    //**********************************************************************/
    // Datatyped interface
    //**********************************************************************/
    //**********************************************************************/
    /**
     * Returns the DataType for this item, which is its content type.
     * @return the object type
     */
    public DataType getType() throws DataException
    {
        return (DataType)getContentType();
    }
    
    /**
     * Check that all required properties are set on this objects. 
     * A property is missing if its value is null, an empty String or an
     * empty Collection.
     * @param isPublish if true the check is for publish, else the check is for check-in.
     * @throws DataMissingRequiredPropertiesException thrown if a required property is missing
     */
    public void checkRequiredProperties(boolean isPublish) throws DataException
    {
        ContentType dataType = (ContentType)this.getType();
        List propertyList = dataType.getPropertyList();
        int size = propertyList.size();
        List missingPropertyList = new ArrayList();

        for (int i = 0; i < size; i++)
        {
            StructuredType.Property property = (StructuredType.Property)propertyList.get(i);
            if (isPublish && !property.isRequiredToPublish())
                continue;
            if (!isPublish && !property.isRequiredToCheckIn())
                continue;
        
            Object value = this.getPropertyValue(i);
            boolean isEmpty = true;
            // A value counts as empty when it is null, an empty String or an empty Collection;
            // other types are present whenever they are not null.
            if (null != value)
            { 
                isEmpty = false;
                try
                {
                    // Throws for values that are not Strings; the exception is swallowed and the
                    // value counts as present.
                    String strValue = (String)this.getPropertyValueAs(i, String.class);
                    isEmpty = "".equals(strValue);
                }
                catch (DataPropertyValueException e) {}

                if (value instanceof Collection)
                {
                    isEmpty = ((Collection)value).isEmpty();
                }
            }
            if (isEmpty)
            {
                missingPropertyList.add(new Integer(i));
            }
        }

        // All missing indexes are gathered first, so one exception reports every missing property.
        if (missingPropertyList.size() > 0)
        {
            throw new DataMissingRequiredPropertiesException(
                    "ContentItemEditor.checkRequiredProperties() - required properties missing", 
                    this.getName(), 
                    "DataMissingRequiredProperties" 
                        + (isPublish ? "Publish" : "CheckIn"),
                    missingPropertyList);
        }
    }

    /**
     * Returns the property at the given index. The index value must be
     * between 0 and one less than the number of properties in the content type.  
     * @param index property index
     * @return the property at the specified position in this item.
     */
    public StructuredType.Property getProperty(int index) throws DataException
    {
        return (StructuredType.Property)
            this.getContentType().getPropertyList().get(index);
    }
    
    /**
     * Returns the property given a property name. 
     * @param name property name to lookup
     * @return the Property
     */
    public StructuredType.Property getProperty(String name) throws DataException
    {
        return getProperty(getPropertyIndex(name));
    }
    
    /**
     * Returns the property index given a property name. 
     * @param propName property name to lookup
     * @return index of the matching Property.
     */
    public int getPropertyIndex(String propName) throws DataException
    {
        return this.getContentType().getPropertyIndex(propName);
    }

    /**
     * Returns the property value DataType information for an item. The index value must be
     * between 0 and one less than the number of properties in the content type.  
     * @param index position of the property data to return.
     * @return a DataType.
     */
    public DataType getPropertyType(int index) throws DataException
    {
        return getProperty(index).getPropertyType();
    }

    /**
     * Returns the property value DataType information for the named property.  
     * @param name name of the property.
     * @return a DataType.
     */
    public DataType getPropertyType(String name) throws DataException
    {
        return getPropertyType(getPropertyIndex(name));
    }
    
    /**
     * Returns the property value for a named property of an item. 
     * @param name the name of the property to return from this item.
     * @return the value of the named property in this item.
     */
    public Object getPropertyValue(String name) throws DataException
    {
        int propIndex = getPropertyIndex(name);
        return getPropertyValue(propIndex);
     }

    /**
     * Returns the property value for an item. The index value must be
     * between 0 and one less than the number of properties in the content type.  
     * @param index position of the property data to return.
     * @return the value of the property at the specified position in this item.
     */
    public Object getPropertyValue(int index) throws DataException
    {
        this.createDbContentItem();
        // Values and type properties are read by the same index; the padding in load() and import
        // keeps both lists the same length.
        Object dbObject = dbContentItem.values.get(index);
        DbContentProperty dbProp = (DbContentProperty)getDbContentType().properties.get(index);
        
        return getPropertyValue(this.getOwner(), dbObject, dbProp);
    }

    /**
     * Utility for converting dbObject into real property value
     */
    public static Object getPropertyValue(
            OwningSite owner, Object dbObject, DbContentProperty dbProp) 
        throws DataException
    {
        Object result = dbObject;

        if(dbObject == null)
        {
            result = null;
        }
        else if(dbObject.getClass() == DbItemRef.class)
        {
            DbItemRef dbItemRef = (DbItemRef)dbObject;
            // A reference to an item that has been deleted resolves to null and also clears the
            // ref.
            result = getContentItem(owner, dbItemRef);
        }
        else if(dbObject.getClass() == DbCollection.class)
        {
            DbCollection dbColl = (DbCollection)dbObject;
            List propList = new ArrayList();
            for(Iterator dbItemIter = dbColl.items.iterator();
                dbItemIter.hasNext();)
            {
                DbItemRef tempDbRef = (DbItemRef)dbItemIter.next();
                ContentItem item = getContentItem(owner, tempDbRef);
                // Deleted items are left out, so the returned list can be shorter than the stored
                // collection.
                if (item != null)
                {
                    propList.add(item);
                }
            }
            result = propList;
            return result;
        }
        else if(dbObject.getClass() == DbFile.class) 
        {
            result = new RdbiFilePropertyValue(owner, (DbFile)dbObject);
        }
        else if(dbObject.getClass() == DbImage.class) 
        {
            result = new RdbiImagePropertyValue(owner, (DbImage)dbObject);
        }
        else if(dbObject.getClass() == DbEnumerationProperty.Value.class) 
        {
            DbEnumerationProperty enumProp = (DbEnumerationProperty)dbProp;
            Site site = owner.getSiteRep();
            RdbiSelectionList selectionList =
                (RdbiSelectionList)site.getUniqueObject(site.makeUniqueId(enumProp.enumerationId));
            List selectedValuesList = 
                createEnumStringList((DbEnumerationProperty.Value)dbObject, selectionList);
            result = selectedValuesList;
        }
        
        return result;
    }
    
    /**
     * Returns a property value for an item as a specific Java type.
     * The value is returned only if it already has exactly that class.
     * @param index position of the property data to return.
     * @param cl the type to return.
     * @return the property value.
     * @throws DataPropertyValueException if the property value is not of the specified class
     */
    public Object getPropertyValueAs(int index, Class cl) throws DataException
    {
        Object result = this.getPropertyValue(index);
        // Only an exact class match passes; a subclass fails, and a null value raises
        // NullPointerException instead of the declared exception.
        if (result.getClass() == cl)
        {
            return result;
        }
        else
        {
            throw new DataPropertyValueException(
                    "RdbiContentItem.getPropertyValueAs() - Conversion from " 
                    + result.getClass() + " to " + cl + " not supported.",
                    this.dbContentItem, this.getDbContentType(), index);
        }
    }

    /**
     * Sets the property value for a named property (field) of this object.
     * @param name the property name
     * @param newValue the new property value for the object
     * @throws DataPropertyValueException thrown if update fails
     */
    public void setPropertyValue(String name, Object newValue) throws DataException
    {
        int propIndex = getPropertyIndex(name);
        setPropertyValue(propIndex, newValue);
    }

    /**
     * Set a property value for an item. Fails if the value is not compatible
     * with the property.  
     * @param index position of the property data to return.
     * @param value new value for the property  
     * @throws DataPropertyValueException thrown if update fails
     */
    public void setPropertyValue(int index, Object value) throws DataException
    {
        this.createDbContentItem();
        DataType type = this.getPropertyType(index);
        Object newValue = getDbPropertyValue(type, value);            

        // A non-null value that converts to null, such as an enumeration string not in the list,
        // is refused here.
        if(value != null && newValue == null)
        {
            throw new DataPropertyValueException(
                "RdbiContentItem.setPropertyValue(int, Object): invalid property value ("
                + value.getClass().getName() + " for " + type.getClass().getName(),
                this.dbContentItem, this.getDbContentType(), index);
        }

        // Checked after the conversion, so a bad value is reported before the modification checks
        // run.
        checkModifyOk();

        dbContentItem.values.set(index, newValue);

        markModified();
    }

    //**********************************************************************/
    //**********************************************************************/
    // Utility methods
    //**********************************************************************/
    //**********************************************************************/
    /**
     * Utility for converting value object into database version based on 
     * the type information
     */
    public static Object getDbPropertyValue(DataType type, Object value) throws DataException
    {
        PrimaryType primaryType = null;
        try
        {
            primaryType = (PrimaryType)type;
        }
        catch(ClassCastException cce) {} // ignore
        
        SelectionList selectionList = null;
        try
        {
            selectionList = (SelectionList)type;
        }
        catch(ClassCastException cce) {} // ignore
        
        String typeKey = type.getTypeKey();
        // Compared with == rather than equals, which relies on the type keys being the same String
        // instances as these literals.
        if(typeKey == "type.collection")
        {
            if (value != null)
            {
                value = RdbiContentItem.createDbCollection((Collection)value);
            }
        }
        else if(typeKey == "type.reference")
        {
            // Runs even for null: a null reference becomes a DbItemRef with id -1, not a null
            // value.
            value = RdbiContentItem.createDbItemRef((ContentItem)value);
        }
        else if(typeKey == "type.file")
        {
            if (value != null)
            {
                RdbiFilePropertyValue fileValue = (RdbiFilePropertyValue)value;
                value = fileValue.getDbFile();
            }
        }
        else if(typeKey == "type.image")
        {
            if (value != null)
            {
                RdbiImagePropertyValue imageValue = (RdbiImagePropertyValue)value;
                value = imageValue.getDbImage(); 
            }
        } 
        else if(selectionList != null)
        {
            if (value != null)
            {
                // A single String is treated as a one-element selection.
                if (value instanceof String)
                {
                    Collection valueList = new ArrayList();
                    valueList.add(value);
                    value = valueList;
                }

                // Enumeration property values are referred to as Strings.
                // The create method looks up the string to obtain its id.
                value = RdbiContentItem.createDbEnumPropValue(
                            (Collection)value, (RdbiSelectionList)selectionList); 

                if( value == null)
                {
                    LOG.error(
                            "RdbiContentItem.getDbPropertyValue()" 
                            + " - Enumeration property value " 
                            + value
                            + "contains strings not found in " 
                            + selectionList);
                }
            }
        }
        else if(value != null && value.getClass() != primaryType.getPreferredClass())
        {
            LOG.error(
                    "RdbiContentItem.setPropertyValue()" 
                        + " - Conversion from "
                        + value.getClass() 
                        + " to " 
                        + primaryType.getPreferredClass() 
                        + " not supported.");
        }
        
        return value;
    }

    /** Creates the dbDirItem if necessary. */
    protected void createDbDirItem() throws DataException
    {
        if (null == dbDirItem) dbDirItem = this.versionTools.selectDirectoryItem();
    }

    /** Creates the dbContentItem if necessary. */
    protected void createDbContentItem() throws DataException
    {
        // Loads the whole item, content type included, through dbSelect().
        if (null == dbContentItem) this.dbSelect();
    }

    /** 
     * Create a DbCollection from a Collection of ContentItems.
     * @param coll the set of ContentItems to convert to DbCollection
     * @return a new DbCollection containing the ContentItems
     */
    protected static DbCollection createDbCollection(Collection coll) throws DataException
    {
        DbCollection dbColl = new DbCollection();

        // Convert to dbItemRef items
        for(Iterator collIter = coll.iterator(); collIter.hasNext();)
        {
            ContentItem currItem = (ContentItem)collIter.next();
            DbItemRef dbRef = createDbItemRef(currItem);
            dbColl.items.add(dbRef);
        }
        
        return dbColl;
    }

    /**
     * Create a database ItemRef from an active object.
     * @param item the ContentItem to reference
     * @return a new DbItemRef referring to the ContentItem
     */
    protected static DbItemRef createDbItemRef(ContentItem item) throws DataException
    {
        DbItemRef dbRef = new DbItemRef();
        RdbiContentItem rdbiItem = (RdbiContentItem)item;        
        // A null item gives itemId -1, the "no reference" marker used by getContentItem().
        if(item != null)
        {
            rdbiItem.createDbContentItem();
            // The reference stores the directory id, and the item is loaded first so that
            // directoryItem is set.
            dbRef.itemId = rdbiItem.dbContentItem.directoryItem.directoryId;
        }
        else
        {
            dbRef.itemId = -1;
        }
        return dbRef;
    }

    /**
     * Utility for getting live content item and dealing with concurrent 
     * update. If we got DataNotFoundException, empty out dbref.
     */
    protected static RdbiContentItem getContentItem(OwningSite owner, DbItemRef ref)
        throws DataException
    {
        // An id of -1 is the "no reference" marker.
        if(ref != null && ref.itemId != -1)
        {
            // Look up the 'current' version of the object identified.
            try
            {
                RdbiContentItem item = new RdbiContentItem(owner, ref.itemId);
                // Trigger lookup of item data to trigger any errors
                item.createDbDirItem();
                return item;
            }
            catch(DataNotFoundException x)
            {
                // The referenced item no longer exists.
                ref.itemId = -1;
            }
        }
        return null;
    }
    

    /** 
     * Create a DbEnumPropValue from a non-null Collection of Strings and
     * a RdbiSelectionList. 
     * The DbEnumerationProperty.Value result contains a list of values selected.
     * There is no relation between the returned DbEnumerationProperty.Value
     * and the selection list it came from.
     * @param strings  the selected strings to convert to DbEnumerationProperty.Value
     * @param selectionList the RdbiSelectionList is used to lookup the string
     * @return a new DbEnumerationProperty.Value containing the selected values,
     * or null if a string is not found
     */
    protected static DbEnumerationProperty.Value createDbEnumPropValue(
            Collection strings, RdbiSelectionList selectionList)
            throws DataException
    {
        DbEnumerationProperty.Value dbEnumPropValue =
                new DbEnumerationProperty.Value();
        // A HashSet, so the same string given twice selects its entry once.
        dbEnumPropValue.selected = new HashSet();

        // Convert selections to ids
        for(Iterator selectedIter = strings.iterator();
                selectedIter.hasNext();)
        {
            String value = (String)selectedIter.next();
            int entryId = selectionList.lookupIdForString(value);
            if(entryId == -1)
            {
                // A single unknown string makes the whole value null; no partial selection is
                // returned.
                return null;
            }
            else
            {
                dbEnumPropValue.selected.add(new Integer(entryId));
            }
        }
        return dbEnumPropValue;
    }
    
    /**
     * Utility for converting the dbValue for an enumerationProperty into a 
     * list of strings based on the properties selected value and the 
     * RdbiSelectionList for that property.
     */
    protected static List createEnumStringList(
            DbEnumerationProperty.Value dbValue, RdbiSelectionList selectionList) 
        throws DataException
    {
        List selectedValuesList = new ArrayList();
        
        List itemList = selectionList.getItemList();
        // Iterates the selection list, not the stored ids, so the result follows the list's order
        // and ids with no entry are dropped.
        for(Iterator itemIter = itemList.iterator(); itemIter.hasNext();)
        {
            RdbiSelectionList.Item currItem = (RdbiSelectionList.Item)itemIter.next();
            if(dbValue.selected.contains(new Integer(currItem.id)))
            {
                String entryText = selectionList.lookupStringForId(currItem.id);
                selectedValuesList.add(entryText);
            }
        }
        return selectedValuesList;        
    }
    
    /**
     * Utility for converting the dbValue for an enumerationProperty into a 
     * set of strings based on the properties selected value and the 
     * RdbiSelectionList for that property.
     */
    protected Set createEnumStringSet(
            DbEnumerationProperty.Value dbValue, RdbiSelectionList selectionList) 
        throws DataException
    {
        Set selectedValuesSet = new HashSet();
        
        for(Iterator dbSelectedIter = dbValue.selected.iterator(); dbSelectedIter.hasNext();)
        {
            Integer entryId = (Integer)dbSelectedIter.next();
            String entryText = selectionList.lookupStringForId(entryId.intValue());
            if(entryText != null)  //theoretically, this should not happen
            {
                selectedValuesSet.add(entryText);
            }
        }
        return selectedValuesSet;
    }
    
    //**********************************************************************/
    //**********************************************************************/
    // Utility Types
    //**********************************************************************/
    //**********************************************************************/
    /** Gets the content type for the current version of the item */
    public ContentType getContentType() throws DataException
    {
        if (null == contentType) updateContentType();
        return contentType;
    }

    /** Updates the locally cached content type */
    protected void updateContentType() throws DataException 
    {
        // Set the ContentType for this item.
        this.createDbDirItem();

        if (dbContentItem == null)
        {
            this.contentType = new RdbiContentType(
                    this.getOwner(),  true,
                            this.versionTools.selectContentType(),
                            versionTools instanceof ArchivedVersionTools);
        }
        else
        {
            // The stored type is reselected when it is missing or no longer matches the item's
            // meta id, for example after the item's type has changed.
            if ((dbContentItem.contentType == null) ||
                (dbDirItem.itemMetaId != dbContentItem.contentType.directoryItem.directoryId))
            {
                dbContentItem.contentType = this.versionTools.selectContentType();
            }
            // The flag tells the content type whether it belongs to an archived version.
            this.contentType = new RdbiContentType(
                    this.getOwner(), true, dbContentItem.contentType,
                            versionTools instanceof ArchivedVersionTools);
        }
    }

    /** Gets the DbContentType object from the local ContentType object */
    private DbContentType getDbContentType()
            throws DataException
    {
        if (null == contentType) updateContentType();
        return (DbContentType)this.contentType.getDbDirectoryContent();
    }
    
    /**
     * Gets the workflow item for this content item.
     * @return the workflow item, or null if the item has none
     */
    public WorkflowItem getWorkflowItem() throws DataException
    {
        // 0 means not looked up yet, -1 means looked up and none found; either way the lookup runs
        // only once per instance.
        if ( workflowItemId == 0 )
        {
            try
            {
                workflowItem = 
                        this.getSite().getWorkflowToolbox().getWorkflowItem(this, false); 
            }
            finally
            {
                // The lookup may return null (e.g. on delete). Leaving the id
                // at 0 would retry the lookup on every call, so we set it to
                // -1 in this case.
                if ( workflowItem == null ) 
                {
                    workflowItemId = -1;
                }
                else 
                {
                    workflowItemId = workflowItem.getId();
                }
            }
        }    
        
        return workflowItem;            
    }

    /**
     * Returns the resource index language to use for full-text indexing
     * the contents of the resource, in the form specified by ISO-639.
     * @return the index language as a standard ISO-639 language code
     */
    public String getIndexLanguage() throws DataException
    {
        String lang = 
            (String)getKeyedAttribute(AttributeKeys.INDEX_LANG);
        // Falls back to the system property, and to "en" when that is not set.
        return lang != null ? lang : ContentSystem.getProperty
                ("DefaultIndexLanguage", "en");
    }
    
    /**
     * Sets the resource index language, in the form specified by ISO-639.
     * <p>Resource index language is used when full-text indexing the 
     * contents of the resource.</p>
     * @param lang the index language as a standard ISO-639 language code
     */
    public void setIndexLanguage(String lang) throws DataException
    {
        // A null language is ignored, so a set language can't be cleared through this method.
        if (lang != null)
        {
            setKeyedAttribute(AttributeKeys.INDEX_LANG, lang);
        }
    }

    //**********************************************************************/
    //**********************************************************************/
    // ContentItemVersionTools
    //**********************************************************************/
    //**********************************************************************/
    /**
     * Version tools that select the database objects of a content item.
     */
    interface ContentItemVersionTools
    {
        DbDirectoryItem     selectDirectoryItem() throws DataException;
        DbContentType      selectContentType() throws DataException;
        DbContentItem      selectContentItem() throws DataException;
    }

    //**********************************************************************/
    //**********************************************************************/
    // ContentItemActiveTools
    //**********************************************************************/
    //**********************************************************************/
    /** Helper methods to abstract version operations
     * <p>Version operation are encapsulated into ContentItemActiveTools and
     * ContentItemArchivedTools classes.  
     */
    class ContentItemActiveTools 
        extends RdbiDirectoryObject.DirectoryActiveTools
        implements ContentItemVersionTools
    {
        ContentItemActiveTools()
        {
            super();
        }

        public RdbiVersionContent getVersionContent()
        {
            return (RdbiVersionContent)getSite().getContentItemToolbox();
        }

        /**
         * Archives the active version of the content item in the database.
         */
        protected void archiveVersion(int userId, String comments) throws DataException
        {
            getRdbmsApi().getContentItems().archive(new DbArchiveRequest(dbDirId, comments));
        }

        public DbDirectoryItem selectDirectoryItem() throws DataException
        {
            return (DbDirectoryItem)getRdbmsApi().getDirectory().select(dbDirId);
        }
        
        public DbContentType selectContentType() throws DataException
        {
            // The active item's type is its current meta item, so it has no version.
            return (DbContentType)getRdbmsApi().selectDirectoryContent(dbDirItem.itemMetaId);
        }
        
        public DbContentItem selectContentItem() throws DataException
        {
            return (DbContentItem)getRdbmsApi().getContentItems().select(dbDirId);
        }
    }

    //**********************************************************************/
    //**********************************************************************/
    // ContentItemArchivedTools
    //**********************************************************************/
    //**********************************************************************/
    /** Helper methods to abstract version operations
     * <p>Version operation are encapsulated into ContentItemActiveTools and
     * ContentItemArchivedTools classes.  
     */
    class ContentItemArchivedTools 
        extends RdbiDirectoryObject.DirectoryArchivedTools
        implements ContentItemVersionTools
    {
        ContentItemArchivedTools()
        {
            super();
        }

        public RdbiVersionContent getVersionContent()
        {
            return (RdbiVersionContent)getSite().getContentItemToolbox();
        }

        public DbDirectoryItem selectDirectoryItem() throws DataException
        {
            return (DbDirectoryItem)getRdbmsApi().getDirectory().select(dbDirId, dbVersionNumber);
        }
        
        public DbContentType selectContentType() throws DataException
        {
            // An archived item uses the type version recorded with it, so old values are read with
            // the property list they were saved under.
            return (DbContentType)getRdbmsApi().getContentTypes().select(
                    dbDirItem.itemMetaId, dbDirItem.itemMetaVersion);
        }
        
        public DbContentItem selectContentItem() throws DataException
        {
            return (DbContentItem)getRdbmsApi().getContentItems().select(dbDirId, dbVersionNumber);
        }
    }

    //**********************************************************************/
    //**********************************************************************/
    // DirectoryClass
    //**********************************************************************/
    //**********************************************************************/

    public static class DirectoryClass extends RdbiDirectoryClass
    {
        /**
         * <p>Returns the public content interface this directory class
         * implements.</p>
         */
        public Class getInterface()  
        {
            return ContentItem.class;
        }

        /** 
         * <p>Creates a new RdbiDirectoryObject and returns it. Do not
         * save this object, because it has not yet been initialized 
         * properly.</p>
         */
        public RdbiDirectoryObject createObject(RdbiSiteRep siteRep)
        {
            // Uses the constructor that makes a new id and an empty placeholder type, which is why
            // the object is not ready to save.
            return new RdbiContentItem(siteRep);
        }

        /** 
         * <p>Builds an RdbiDirectoryObject of this directory class from an 
         * existing database DbDirectoryContent object</p>
         */
        public RdbiDirectoryObject getObject(
                RdbiSiteRep siteRep, DbDirectoryContent content)
                throws DataException
        {
            return new RdbiContentItem(siteRep, true, false,
                    (DbContentItem)content);
        }

        /** 
         * <p>Gets a (non-active) version of an RdbiDirectoryObject of
         * this directory class from an archived directory item</p>
         */
        public RdbiDirectoryObject getArchivedObject(
                RdbiSiteRep siteRep, DbDirectoryItem item)
        {
            // Any nonzero version builds an archived item.
            return new RdbiContentItem(siteRep, item.directoryId, item.version);
        }
    }
}
