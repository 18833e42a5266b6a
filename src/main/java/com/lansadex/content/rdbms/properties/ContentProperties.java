/*
 * Keeps one shared handler per property type and dispatches whole-type and whole-item operations
 * to them. getProperties turns a content type's list of property type codes into a parallel array
 * of handlers by indexing a fixed table. Each public operation then calls its handler once per
 * property, in index order, passing the property's index. A property type code outside 0 to 10
 * throws ArrayIndexOutOfBoundsException while the array is built, before any handler runs.
 */
package com.lansadex.content.rdbms.properties;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.ContentTypeDAO;

public final class ContentProperties {

// *** OPERATIONS ***

    public static void archive(ContentItemDAO fromItem, ContentItemDAOA toItem)
    throws Exception {
        // Handlers come from the source item's content type, and each receives its own index so it
        // can locate its value in both items.
        ContentProperty[] properties = getProperties(fromItem.getContentType());
        for (int i=0; i<properties.length; i++) {
            properties[i].archive(fromItem, toItem, i);
        }
    }

    public static void validate(DbContentType contentType) {
        ContentProperty[] properties = getProperties(contentType);
        for (int i=0; i<properties.length; i++) {
            properties[i].validate(contentType, i);
        }
    }

    public static void validate(DbContentType contentType, DbContentType expected) {
        ContentProperty[] properties = getProperties(contentType);
        for (int i=0; i<properties.length; i++) {
            properties[i].validate(contentType, expected, i);
        }
    }

    public static void validate(DbContentItem contentItem) {
        ContentProperty[] properties = getProperties(contentItem.contentType);
        for (int i=0; i<properties.length; i++) {
            properties[i].validate(contentItem, i);
        }
    }

    public static void validate(DbContentItem contentItem, DbContentItem expected) {
        // Handlers come from the checked item's content type, so the expected item is read at the
        // same indexes.
        ContentProperty[] properties = getProperties(contentItem.contentType);
        for (int i=0; i<properties.length; i++) {
            properties[i].validate(contentItem, expected, i);
        }
    }

    public static ContentProperty[] getProperties(DbContentType contentType) {
        DbContentProperty[] dbProperties
            = new DbContentProperty[contentType.properties.size()];
        contentType.properties.toArray(dbProperties);
        ContentProperty[] properties = new ContentProperty[dbProperties.length];
        for (int i=0; i<properties.length; i++) {
            // For example, property types 0 and 7 give SHORT_TEXT, then COLLECTION.
            properties[i] = typeCodeTypes[dbProperties[i].propertyType];
        }
        return properties;
    }

    public static ContentProperty[] getProperties(ContentTypeDAO contentType) {
        ContentTypeDAO.Properties daos = contentType.getProperties();
        ContentProperty[] properties = new ContentProperty[daos.size()];
        for (int i=0; i<properties.length; i++) {
            // Uses the same mapping, read from the DAO's type codes instead of from loaded
            // property objects.
            properties[i]
                = typeCodeTypes[daos.getAt(i).getType()];
        }
        return properties;
    }

// *** CONSTANTS ***

    public static final ContentProperty BOOLEAN = new BooleanProperty();

    public static final ContentProperty COLLECTION = new CollectionProperty();

    public static final ContentProperty DATE = new DateProperty();

    public static final ContentProperty DOUBLE = new DoubleProperty();

    public static final ContentProperty ENUMERATION = new EnumerationProperty();

    public static final ContentProperty FILE = new FileProperty();

    public static final ContentProperty IMAGE = new ImageProperty();

    public static final ContentProperty INTEGER = new IntegerProperty();

    public static final ContentProperty ITEM_REF = new ItemRefProperty();

    public static final ContentProperty LONG_TEXT = new LongTextProperty();

    /**
     * The table below reads these constants, so it must stay after them, because static fields
     * initialize in textual order.
     */
    public static final ContentProperty SHORT_TEXT = new ShortTextProperty();

// *** PRIVATE ***

    private static final ContentProperty[] typeCodeTypes = {
        SHORT_TEXT,  /* 0 */
        LONG_TEXT,   /* 1 */
        INTEGER,     /* 2 */
        DATE,        /* 3 */
        IMAGE,       /* 4 */
        FILE,        /* 5 */
        ITEM_REF,    /* 6 */
        COLLECTION,  /* 7 */
        ENUMERATION, /* 8 */
        BOOLEAN,     /* 9 */
        DOUBLE } ;   /* 10 */

}
