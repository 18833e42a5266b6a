/*
 * Manages content types for a database-backed site. It creates or refreshes the five built-in
 * system content types, runs one-time versioned upgrades over every content type in the folder
 * tree, maps Java classes to data types, and builds, refreshes or merges property lists. Class
 * initialization makes sure each system type exists under the definitions folder, either creating
 * it with fixed property UUIDs or reconciling its stored properties with the expected list. Each
 * upgrade stores a version number as a keyed attribute on the system folder, so a database whose
 * stamp is current skips it. The property-list helpers all start from createPropertyList and
 * differ only in how they combine the fresh list with the type's current one.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.ContentTypeToolbox;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PrimaryType;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.RdbmsApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Toolbox bound to one site, reached through the inherited site field. Type lookups go to
 * RdbiTypeOracle, and Class objects are resolved by name once and kept in static fields.
 */
class ContentTypeToolboxRep extends AbstractToolboxRep implements ContentTypeToolbox {

    /**
     * LOG is declared before contentTypeToolboxRepClass, so that field is still null here and this
     * initializer fills it through loadClass.
     */
    private static final Log LOG = LogFactory.getLog(ContentTypeToolboxRep.contentTypeToolboxRepClass != null ? ContentTypeToolboxRep.contentTypeToolboxRepClass : (ContentTypeToolboxRep.contentTypeToolboxRepClass = loadClass("com.lansadex.content.data.impl.ContentTypeToolboxRep")));

    public ContentTypeToolboxRep(RdbiSiteRep site) {
        super(site);
    }

    /**
     * For each of the five system ids, creates the type in the system folder or updates its
     * property list. The last argument only decides whether properties are created: Null passes
     * null and gets none. The properties themselves come from getSystemTypePropertyList, keyed by
     * id.
     */
    protected void doClassInitialization() throws DataException {
        Folder systemFolder = getSystemFolder();
        byte order = RdbmsApi.SystemIds.FILE_TYPE;
        String name = "File";
        createOrUpdateSystemContentType(systemFolder, order, name, "type.file");
        createOrUpdateSystemContentType(systemFolder, RdbmsApi.SystemIds.IMAGE_TYPE, "Image", "type.image");
        createOrUpdateSystemContentType(systemFolder, RdbmsApi.SystemIds.TEXT_TYPE, "Text", "type.text.long");
        createOrUpdateSystemContentType(systemFolder, RdbmsApi.SystemIds.LOG_TYPE, "Log", "type.text.long");
        createOrUpdateSystemContentType(systemFolder, RdbmsApi.SystemIds.NULL_TYPE, "Null", null);
    }

    /**
     * Runs both versioned upgrades in order. Each one checks its own stamp, so on an up-to-date
     * database both do nothing.
     */
    protected void doClassUpgrade() throws DataException {
        updateAutoListInsert();
        upgradeProperties();
    }

    private void updateAutoListInsert() throws DataException {
        final String KEY = "AutoInsertVersion";
        final int AUTO_INSERT_VERSION = 2;
        Folder systemFolder = getSystemFolder();
        // Example: a stored value of 1 is below 2, so the root tree is walked and 2 is written.
        // The next call reads 2 and skips the upgrade.
        Integer version = (Integer) systemFolder.getKeyedAttribute(KEY);

        if (version == null || version.intValue() < AUTO_INSERT_VERSION) {
            // A new database has nothing to migrate, but the stamp is still written below so this
            // check passes next time.
            if (!site.isNewDatabase()) {
                LOG.info("Upgrading auto list insert...");
                updateAutoListInsert(site.getRootFolder());
            }
            DataEditor editor = new DataEditor(systemFolder);
            try {
                systemFolder.setKeyedAttribute(KEY, new Integer(AUTO_INSERT_VERSION));
                editor.save();
            }
            finally {
                // Closing in finally releases the editor even when save throws; the stamp then
                // stays old and the upgrade reruns on a later call.
                editor.close();
            }
        }
    }

    /**
     * Recursively moves each content type from the name-based index attribute to the UUID-based
     * one. The recursion sits outside the try, so a DataException while walking a subfolder aborts
     * the whole upgrade. Errors on a single type are only logged.
     */
    private void updateAutoListInsert(Folder folder) throws DataException {
        Iterator contents = folder.getContents();
        while (contents.hasNext()) {
            Object obj = contents.next();
            if (obj instanceof Folder) {
                updateAutoListInsert((Folder) obj);
            }
            else if (obj instanceof ContentType) {
                try {
                    ContentType type = (ContentType) obj;
                    String propName = (String) type.getKeyedAttribute("GadgetIndexPropertyName");
                    String propId = (String) type.getKeyedAttribute("GadgetIndexProperty");

                    // The name attribute takes priority; the UUID-only branch runs only when no
                    // name is stored.
                    if (propName != null) {
                        ContentItem insertItem = (ContentItem) type.getKeyedAttribute("GadgetIndexItem");

                        // With no referenced item, the name cannot be resolved to a property, so
                        // it is only dropped.
                        if (insertItem == null) {
                            DataEditor editor = new DataEditor(type);
                            try {
                                type.removeKeyedAttribute("GadgetIndexPropertyName");
                                editor.save();
                            }
                            finally {
                                editor.close();
                            }
                        }
                        else {
                            // The name is resolved against the type of the referenced item, not
                            // against this content type.
                            ContentType insertType = (ContentType) insertItem.getType();

                            StructuredType.Property property;

                            try {
                                property = insertType.getProperty(propName);
                            }
                            catch (DataNotFoundException e) {
                                // Skips this content type and leaves both attributes as they were,
                                // so an unresolvable name is kept rather than lost.
                                continue;
                            }

                            DataEditor editor = new DataEditor(type);
                            try {
                                // The UUID is written and the name removed within one save, so the
                                // type never holds just one half of the change.
                                type.setKeyedAttribute("GadgetIndexProperty", property.getUUID());
                                type.removeKeyedAttribute("GadgetIndexPropertyName");
                                editor.save();
                            }
                            finally {
                                editor.close();
                            }
                        }
                    }
                    else if (propId != null) {
                        try {
                            StructuredType.Property property = type.getProperty(propId);

                            DataEditor editor = new DataEditor(type);
                            try {
                                type.setKeyedAttribute("GadgetIndexProperty", property.getUUID());
                                editor.save();
                            }
                            finally {
                                editor.close();
                            }
                        }
                        catch (DataNotFoundException x) {
                            // do nothing
                        }
                    }
                }
                catch (DataException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Uses the same stamping pattern as the auto-insert upgrade, with version 1. Both the system
     * folder and the root folder tree are walked.
     */
    private void upgradeProperties() throws DataException {
        final String KEY = "PropertiesVersion";
        final int VERSION = 1;
        Folder folder = getSystemFolder();
        Integer version = (Integer) folder.getKeyedAttribute(KEY);

        if (version == null || version.intValue() < VERSION) {
            if (!site.isNewDatabase()) {
                LOG.info("Upgrading properties...");
                upgradeProperties(folder);
                upgradeProperties(site.getRootFolder());
            }
            DataEditor editor = new DataEditor(folder);
            try {
                folder.setKeyedAttribute(KEY, new Integer(VERSION));
                editor.save();
            }
            finally {
                editor.close();
            }
        }
    }

    /**
     * Opens each content type for editing, reads every property's length and required flags, then
     * saves. A type with no properties is still saved. A failing type is logged and the walk goes
     * on to the next one.
     */
    private void upgradeProperties(Folder folder) throws DataException {
        Iterator contents = folder.getContents();
        while (contents.hasNext()) {
            Object obj = contents.next();
            if (obj instanceof Folder) {
                upgradeProperties((Folder) obj);
            }
            else if (obj instanceof ContentType) {
                try {
                    ContentType type = (ContentType) obj;
                    DataEditor editor = new DataEditor(type);
                    try {
                        Iterator properties = type.getPropertyList().iterator();
                        while (properties.hasNext()) {
                            StructuredType.Property property = (StructuredType.Property) properties.next();
                            // touch each property's settings before the type is saved again
                            property.getMaxLength();
                            property.isRequiredToPublish();
                            property.isRequiredToCheckIn();
                        }
                        editor.save();
                    }
                    finally {
                        editor.close();
                    }
                }
                catch (DataException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    protected void doInstanceInitialization() {
        // do nothing
    }

    /**
     * Returned already in edit mode; the caller fills it in and saves.
     */
    public ContentType createContentType() throws DataException {
        RdbiContentType type = new RdbiContentType(this.site);
        type.edit();
        return type;
    }

    public Iterator getPrimaryTypes() {
        // Delegates to RdbiTypeOracle, as getTypeByKey does.
        return RdbiTypeOracle.getAllPrimaryTypes();
    }

    public DataType getTypeByKey(String key) {
        return RdbiTypeOracle.getTypeByKey(key);
    }

    /**
     * Matches by class identity only, so subclasses and primitives are not mapped. For example,
     * ArrayList.class is not Collection.class and int.class is not Integer.class, so both end in
     * IllegalArgumentException. Strings always map to long text here.
     */
    public DataType getTypeForClass(Class c) {
        // this.stringClass reads a static field, so the cache is shared by every instance and by
        // both overloads.
        final Class stringClass = this.stringClass != null ? this.stringClass : (this.stringClass = loadClass("java.lang.String"));
        if (stringClass == c) {
            return getTypeByKey("type.text.long");
        }

        final Class integerClass = this.integerClass != null ? this.integerClass : (this.integerClass = loadClass("java.lang.Integer"));
        if (integerClass == c) {
            return getTypeByKey("type.integer");
        }

        final Class doubleClass = this.doubleClass != null ? this.doubleClass : (this.doubleClass = loadClass("java.lang.Double"));
        if (doubleClass == c) {
            return getTypeByKey("type.real");
        }

        final Class booleanClass = this.booleanClass != null ? this.booleanClass : (this.booleanClass = loadClass("java.lang.Boolean"));
        if (booleanClass == c) {
            return getTypeByKey("type.boolean");
        }

        final Class dateClass = this.dateClass != null ? this.dateClass : (this.dateClass = loadClass("java.util.Date"));
        if (dateClass == c) {
            return getTypeByKey("type.date");
        }

        final Class collectionClass = this.collectionClass != null ? this.collectionClass : (this.collectionClass = loadClass("java.util.Collection"));
        if (collectionClass == c) {
            return getTypeByKey("type.collection");
        }

        final Class contentItemClass = this.contentItemClass != null ? this.contentItemClass : (this.contentItemClass = loadClass("com.lansadex.content.data.ContentItem"));
        if (contentItemClass == c) {
            return getTypeByKey("type.reference");
        }

        final Class filePropertyValueClass = this.filePropertyValueClass != null ? this.filePropertyValueClass : (this.filePropertyValueClass = loadClass("com.lansadex.content.data.FilePropertyValue"));
        if (filePropertyValueClass == c) {
            return getTypeByKey("type.file");
        }

        final Class imagePropertyValueClass = this.imagePropertyValueClass != null ? this.imagePropertyValueClass : (this.imagePropertyValueClass = loadClass("com.lansadex.content.data.ImagePropertyValue"));
        if (imagePropertyValueClass == c) {
            return getTypeByKey("type.image");
        }

        throw new IllegalArgumentException("no useful type for class " + c);
    }

    /**
     * Unlike the one-argument form, Strings are chosen by length, and InputStream and
     * java.awt.Image map to file and image in place of the property value classes. maxLength
     * matters only for String.
     */
    public DataType getTypeForClass(Class c, long maxLength) {
        final Class stringClass = this.stringClass != null ? this.stringClass : (this.stringClass = loadClass("java.lang.String"));
        if (stringClass == c) {
            PrimaryType textLineType = (PrimaryType) getTypeByKey("type.text.short");
            // Example: if the short text type allows M characters, maxLength M returns short text
            // and M + 1 falls through to long text.
            if (maxLength <= textLineType.getMaxLength()) {
                return textLineType;
            }
            return getTypeByKey("type.text.long");
        }

        final Class integerClass = this.integerClass != null ? this.integerClass : (this.integerClass = loadClass("java.lang.Integer"));
        if (integerClass == c) {
            return getTypeByKey("type.integer");
        }

        final Class doubleClass = this.doubleClass != null ? this.doubleClass : (this.doubleClass = loadClass("java.lang.Double"));
        if (doubleClass == c) {
            return getTypeByKey("type.real");
        }

        final Class booleanClass = this.booleanClass != null ? this.booleanClass : (this.booleanClass = loadClass("java.lang.Boolean"));
        if (booleanClass == c) {
            return getTypeByKey("type.boolean");
        }

        final Class dateClass = this.dateClass != null ? this.dateClass : (this.dateClass = loadClass("java.util.Date"));
        if (dateClass == c) {
            return getTypeByKey("type.date");
        }

        final Class collectionClass = this.collectionClass != null ? this.collectionClass : (this.collectionClass = loadClass("java.util.Collection"));
        if (collectionClass == c) {
            return getTypeByKey("type.collection");
        }

        final Class contentItemClass = this.contentItemClass != null ? this.contentItemClass : (this.contentItemClass = loadClass("com.lansadex.content.data.ContentItem"));
        if (contentItemClass == c) {
            return getTypeByKey("type.reference");
        }

        final Class inputStreamClass = this.inputStreamClass != null ? this.inputStreamClass : (this.inputStreamClass = loadClass("java.io.InputStream"));
        if (inputStreamClass == c) {
            return getTypeByKey("type.file");
        }

        final Class imageClass = this.imageClass != null ? this.imageClass : (this.imageClass = loadClass("java.awt.Image"));
        if (imageClass == c) {
            return getTypeByKey("type.image");
        }

        throw new IllegalArgumentException("no useful type for class " + c + " at length " + maxLength);
    }

    /**
     * Builds one new property per name and returns null when names is null. propertyTypes must
     * have at least as many entries as names, and so must propertyDescriptions when given;
     * otherwise the loop throws ArrayIndexOutOfBoundsException.
     */
    public List createPropertyList(ContentType type, String[] propertyNames, Object[] propertyTypes, String[] propertyDescriptions) throws DataException {
        List propList = null;
        if (propertyNames != null) {
            propList = new ArrayList();
            for (int i = 0; i < propertyNames.length; i++) {
                Object propType = propertyTypes[i];
                StructuredType.Property prop;
                // A String is a type key and a DataType is used as is. Anything else, including
                // null, becomes short text.
                if (propType instanceof String) {
                    prop = type.createProperty(this.getTypeByKey((String) propType));
                }
                else if (propType instanceof DataType) {
                    prop = type.createProperty((DataType) propType);
                }
                else {
                    prop = type.createProperty(this.getTypeByKey("type.text.short"));
                }
                prop.setName(propertyNames[i]);
                if (propertyDescriptions != null) {
                    prop.setDescription(propertyDescriptions[i]);
                }
                propList.add(prop);
            }
            return propList;
        }

        return propList;
    }

    public List updatePropertyList(ContentType type, String[] propertyNames, Object[] propertyTypes, String[] propertyDescriptions) throws DataException {
        List newPropList = createPropertyList(type, propertyNames, propertyTypes, propertyDescriptions);
        return updatePropertyList(type, newPropList);
    }

    /**
     * Returns null for null input. Otherwise each entry of the given list is replaced in place by
     * the type's existing property object when UUID, name and property type id all match, so those
     * keep their stored identity. Old properties absent from the new list are not carried over.
     */
    public List updatePropertyList(ContentType type, List newPropList) throws DataException {

        if (newPropList == null) {
            return null;
        }

        List oldPropList = type.getPropertyList();

        for (int i = 0; i < newPropList.size(); i++) {
            StructuredType.Property newProp = (StructuredType.Property) newPropList.get(i);
            // The inner loop does not stop at a match. Later comparisons still use newProp, the
            // original new object, so if several old entries match, the last one ends up in the
            // list.
            for (int j = 0; j < oldPropList.size(); j++) {
                StructuredType.Property oldProp = (StructuredType.Property) oldPropList.get(j);
                String newPropUuid = newProp.getUUID();
                String oldPropUuid = oldProp.getUUID();
                String newPropName = newProp.getName();
                String oldPropName = oldProp.getName();
                int newPropTypeId = newProp.getPropertyTypeId();
                int oldPropTypeId = oldProp.getPropertyTypeId();

                if (newPropUuid.equals(oldPropUuid) &&
                    newPropName.equals(oldPropName) &&
                    newPropTypeId == oldPropTypeId) {

                    // A null or empty new description leaves the stored description as it is.
                    String description = newProp.getDescription();
                    if (description != null && !(description.equals(""))) {
                        oldProp.setDescription(description);
                    }
                    // we found a match, swap the properties
                    newPropList.set(i, oldProp);
                }
            }
        }

        return newPropList;
    }

    public List mergePropertyList(ContentType type, String[] propertyNames, Object[] propertyTypes, String[] propertyDescriptions) throws DataException {
        List newPropList = createPropertyList(type, propertyNames, propertyTypes, propertyDescriptions);
        return mergePropertyList(type, newPropList);
    }

    /**
     * Matches by name only. New properties whose name is not yet used are appended to the list
     * from type.getPropertyList, and that list is returned. Example: old [Title, Body] and new
     * [Body, Summary] give [Title, Body, Summary], keeping the old Body with its own type and
     * description.
     */
    public List mergePropertyList(ContentType type, List newPropList) throws DataException {
        List oldPropList = type.getPropertyList();
        if (newPropList == null) {
            return oldPropList;
        }

        for (int i = 0; i < newPropList.size(); i++) {
            StructuredType.Property newProp = (StructuredType.Property) newPropList.get(i);
            boolean match = false;
            // The !match test stops the scan at the first old property with the same name.
            for (int j = 0; !match && j < oldPropList.size(); j++) {
                StructuredType.Property oldProp = (StructuredType.Property) oldPropList.get(j);
                String newPropName = newProp.getName();
                String oldPropName = oldProp.getName();

                // check to see if we are changing a property that exists.
                if (newPropName.equals(oldPropName)) {
                    match = true;
                }
            }
            if (!match) {
                oldPropList.add(newProp);
            }
        }

        return oldPropList; // return the joined list
    }

    /**
     * True when the type's id code equals one of the five system ids. A DataException while
     * reading the id is logged and gives false.
     */
    static boolean isSystemContentType(ContentType type) {
        try {
            int id = type.getUniqueId().getIdCode();
            return id == RdbmsApi.SystemIds.FILE_TYPE || id == RdbmsApi.SystemIds.TEXT_TYPE || id == RdbmsApi.SystemIds.IMAGE_TYPE || id == RdbmsApi.SystemIds.LOG_TYPE || id == RdbmsApi.SystemIds.NULL_TYPE;
        }
        catch (DataException e) {
            LOG.error("ContentTypeToolboxRep.isSystemContentType() exception:", e);
            return false;
        }
    }

    /**
     * A DataNotFoundException leaves type null, which selects creation. Returns true only when the
     * type was created.
     */
    private boolean createOrUpdateSystemContentType(Folder folder, int id, String name, String propertyType) throws DataException {
        boolean created = false;
        ContentType type = null;
        try {
            type = (ContentType) site.getUniqueObject(site.makeUniqueId("DA_", id));
        }
        catch (DataNotFoundException e) {
            // do nothing
        }

        if (type == null) {
            type = createSystemType(folder, id, name, propertyType);
            created = true;
        }
        else {
            updateSystemType(type);
        }

        return created;
    }

    /**
     * Built around a DbContentType carrying the fixed system id. It follows the same edit, set,
     * save, cancel sequence as updateSystemType. propertyType is only checked against null.
     */
    private ContentType createSystemType(Folder folder, int id, String name, String propertyType) throws DataException {
        DbContentType dbType = new DbContentType(id);
        ContentType type = new RdbiContentType(site, false, dbType);

        type.edit();

        type.setName(name);
        type.setContainer(folder);

        if (propertyType != null) {
            List propList = getSystemTypePropertyList(type, id);
            type.setPropertyList(propList);
        }

        type.save();
        type.cancel();

        return type;
    }

    /**
     * Rebuilds the expected list from the stored type's own id code. updatePropertyList then
     * reuses stored properties that still match, while a property changed in the definitions below
     * gets a fresh object. This happens before edit().
     */
    private void updateSystemType(ContentType type) throws DataException {
        int typeId = type.getUniqueId().getIdCode();
        List propList = getSystemTypePropertyList(type, typeId);
        propList = updatePropertyList(type, propList);
        type.edit();
        type.setPropertyList(propList);
        type.save();
        type.cancel();
    }

    /**
     * By default there are three slots: slot 0 is set per type, followed by Title as short text
     * and Description as long text. Image replaces both arrays with its own four entries. The
     * array initializers run on each call, so writing slot 0 never affects another call.
     */
    private List getSystemTypePropertyList(ContentType type, int typeId) throws DataException {
        List propList = null;
        String[] propUuids = null;
        String[] propNames = {null, "Title", "Description"};
        Object[] propTypes = {null, "type.text.short", "type.text.long"};
        switch (typeId) {
            // All arrays are null, so createPropertyList returns null and so does this method.
            case RdbmsApi.SystemIds.NULL_TYPE:
                propUuids = null;
                propNames = null;
                propTypes = null;
                break;

            case RdbmsApi.SystemIds.FILE_TYPE:
                propUuids = new String[] {
                    "6c2c1537-8f21-21d7-8241-00b0d0936600",
                    "6c2c153a-8f21-21d7-8241-00b0d0936600",
                    "6c2c153d-8f21-21d7-8241-00b0d0936600"
                };
                propNames[0] = "File";
                propTypes[0] = "type.file";
                break;

            case RdbmsApi.SystemIds.TEXT_TYPE:
                propUuids = new String[] {
                    "7aa8bb5a-8f21-21d7-acfe-00b0d0936600",
                    "7aa8bb5d-8f21-21d7-acfe-00b0d0936600",
                    "7aa8bb60-8f21-21d7-acfe-00b0d0936600"
                };
                propNames[0] = "Text";
                propTypes[0] = "type.text.long";
                break;

            case RdbmsApi.SystemIds.IMAGE_TYPE:
                propUuids = new String[] {
                    "f51781ca-8f21-21d7-8547-00b0d0936600",
                    "f51781cd-8f21-21d7-8547-00b0d0936600",
                    "f51781d0-8f21-21d7-8547-00b0d0936600",
                    "f51781d3-8f21-21d7-8547-00b0d0936600"
                };
                String[] imagePropNames = {"Image", "Alt", "Title", "Description"};
                Object[] imagePropTypes = {"type.image", "type.text.short", "type.text.short", "type.text.long"};
                propNames = imagePropNames;
                propTypes = imagePropTypes;
                break;

            case RdbmsApi.SystemIds.LOG_TYPE:
                propUuids = new String[] {
                    "913c0040-8f21-21d7-aa90-00b0d0936600",
                    "913c0043-8f21-21d7-aa90-00b0d0936600",
                    "913c0046-8f21-21d7-aa90-00b0d0936600"
                };
                propNames[0] = "Log";
                propTypes[0] = "type.text.long";
                break;

            // An unknown id only logs a warning and keeps the default arrays.
            default:
                LOG.warn("ContentTypeToolboxRep.getSystemPropertyList(): Invalid sytem content type ID = " + typeId);
                break;
        }

        propList = createPropertyList(type, propNames, propTypes, null);

        // UUIDs are assigned in list order. Each case supplies exactly as many UUIDs as names (3,
        // 3, 4 and 3), so the index stays in range.
        if (propList != null && propUuids != null) {
            Iterator properties = propList.iterator();
            for (int uuidIndex = 0; properties.hasNext();) {
                StructuredType.Property property = (StructuredType.Property) properties.next();
                String uuid = propUuids[uuidIndex++];
                property.setUUID(uuid);
            }
            return propList;
        }
        else {
            return propList;
        }
    }

    private Folder getSystemFolder() throws DataException {
        // A new RdbiFolder wrapping the definitions folder id is built on each call; nothing is
        // cached.
        return new RdbiFolder(site, RdbmsApi.SystemIds.DEFINITIONS_FOLDER);
    }

    /**
     * Rethrows as NoClassDefFoundError, an Error, so the field initializers and getTypeForClass
     * need no checked exception handling.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Package-private cache, filled by the LOG initializer.
     */
    static Class contentTypeToolboxRepClass;

    /**
     * Caches filled on first use by the getTypeForClass overloads. The first seven are shared by
     * both overloads. The two property value classes are used only by the one-argument form, and
     * InputStream and Image only by the two-argument form.
     */
    private static Class stringClass;
    private static Class integerClass;
    private static Class doubleClass;
    private static Class booleanClass;
    private static Class dateClass;
    private static Class collectionClass;
    private static Class contentItemClass;
    private static Class filePropertyValueClass;
    private static Class imagePropertyValueClass;
    private static Class inputStreamClass;
    private static Class imageClass;
}
