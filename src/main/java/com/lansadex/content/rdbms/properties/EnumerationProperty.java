/*
 * Handles enumeration properties, type code 8. Stored values become DbEnumerationProperty.Value
 * objects. Each validation runs the inherited check first, then the enumeration-specific check on
 * the property definition or on the item's value.
 */
package com.lansadex.content.rdbms.properties;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.DbEnumerationProperty;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;
import com.lansadex.content.rdbms.dao.property.EnumValueDAO;

final class EnumerationProperty
extends    AbstractProperty {

    public int getTypeCode() {
        return 8;
    }

    public Class getValueType() {
        // Loads the nested Value class by its binary name with '$' on the first call and caches it
        // in the static field that follows.
        return (enumerationValueClass == null) ?
            enumerationValueClass = classForName("com.lansadex.content.rdbms.DbEnumerationProperty$Value")
                 : enumerationValueClass;
    } static Class enumerationValueClass;

    public Object getValue(ContentValueDAO valueDAO, DbObject.DAOContext context)
    throws Exception {

        DbEnumerationProperty.Value value = new DbEnumerationProperty.Value();
        // The cast requires an EnumValueDAO; any other DAO throws ClassCastException.
        value.assignFromDAO((EnumValueDAO) valueDAO, context);
        return value;
    }

    public void validate(DbContentType contentType, int propertyIndex)
    throws IllegalArgumentException {
        super.validate(contentType, propertyIndex);

        // The property at the index must be a DbEnumerationProperty; otherwise the cast throws
        // ClassCastException.
        DbEnumerationProperty property
            = (DbEnumerationProperty) contentType.properties.get(propertyIndex);
        property.validate(contentType, propertyIndex);
    }

    public void validate(DbContentType contentType, DbContentType expected, int propertyIndex)
    throws IllegalArgumentException {
        super.validate(contentType, expected, propertyIndex);

        DbEnumerationProperty property
            = (DbEnumerationProperty) contentType.properties.get(propertyIndex);
        property.validate(contentType, expected, propertyIndex);
    }

    public void validate(DbContentItem contentItem, int propertyIndex)
    throws IllegalArgumentException {
        super.validate(contentItem, propertyIndex);

        DbEnumerationProperty.Value value
            = (DbEnumerationProperty.Value) contentItem.values.get(propertyIndex);
        // Null values stop here after passing the inherited check; non-null values have already
        // been confirmed as Value instances.
        if (value == null) {
            return;
        }
        value.validate(contentItem, propertyIndex);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception) {
            // Uses the same conversion as CollectionProperty, turning the checked exception into
            // an Error.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

}
