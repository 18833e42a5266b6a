/*
 * Handles collection-valued properties, type code 7. Values are rebuilt as DbCollection objects
 * from a CollectionValueDAO, and validation adds the collection's own checks after the inherited
 * type check.
 */
package com.lansadex.content.rdbms.properties;

import com.lansadex.content.rdbms.DbCollection;
import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.dao.property.CollectionValueDAO;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;

final class CollectionProperty
extends    AbstractProperty {

    public int getTypeCode() {
        return 7;
    }

    /**
     * Loads the class by name on the first call and caches it in the static field that follows for
     * later calls.
     */
    public Class getValueType() {
        return (dbCollectionClass == null) ?
            dbCollectionClass = classForName("com.lansadex.content.rdbms.DbCollection")
                 : dbCollectionClass;
    } static Class dbCollectionClass;

    public Object getValue(ContentValueDAO valueDAO, DbObject.DAOContext context)
    throws Exception {
        DbCollection dbCollection = new DbCollection();
        // The cast requires a CollectionValueDAO; any other DAO throws ClassCastException.
        dbCollection.assignFromDAO((CollectionValueDAO) valueDAO, context);
        return dbCollection;
    }

    public void validate(DbContentItem contentItem, int propertyIndex)
    throws IllegalArgumentException {
        super.validate(contentItem, propertyIndex);

        DbCollection collection
            = (DbCollection) contentItem.values.get(propertyIndex);
        if (collection == null) {
            return;
        }
        // Runs after super.validate has confirmed that the value is a DbCollection, so the cast
        // above cannot fail for a non-null value.
        collection.validate(contentItem, propertyIndex);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception) {
            // Turns the checked exception into an Error, so callers need no throws clause.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

}
