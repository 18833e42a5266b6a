/*
 * Gives property handlers their shared behaviour: values come straight from the DAO, and archiving
 * does nothing. Validation checks that a content type's property at an index carries this
 * handler's type code, and that an item's value is an instance of this handler's value type.
 * Subclasses supply getTypeCode and getValueType, and they add checks by calling these methods
 * first.
 */
package com.lansadex.content.rdbms.properties;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;

abstract class AbstractProperty
implements ContentProperty {

    public Object getValue(ContentValueDAO valueDAO, DbObject.DAOContext context)
    throws Exception {
        // Returns the DAO's own value unchanged; handlers whose values must be built from the DAO
        // replace this method.
        return valueDAO.getValue();
    }

    public void archive(ContentItemDAO fromItem, ContentItemDAOA toItem, int propertyIndex)
    throws Exception {
    }

    /**
     * Fails when the property at the index is null or its propertyType differs from getTypeCode,
     * and only then asks the property to validate itself.
     */
    public void validate(DbContentType contentType, int propertyIndex)
    throws IllegalArgumentException {

        DbContentProperty property
            = (DbContentProperty) contentType.properties.get(propertyIndex);
        if (property == null) {
            throw new IllegalArgumentException(
                "property is null: index=" + propertyIndex + ", contentType=" + contentType);
        }
        if (property.propertyType != this.getTypeCode()) {
            throw new IllegalArgumentException(
                "Invalid propertyType: index=" + propertyIndex + ", contentType=" + contentType);
        }
        property.validate(contentType, propertyIndex);
    }

    public void validate(DbContentType contentType, DbContentType expected, int propertyIndex)
    throws IllegalArgumentException {

        DbContentProperty property
            = (DbContentProperty) contentType.properties.get(propertyIndex);
        // Unlike the single-type form, no null check or type code check runs before delegating.
        property.validate(contentType, expected, propertyIndex);
    }

    public void validate(DbContentItem contentItem, int propertyIndex)
    throws IllegalArgumentException {

        Object value = contentItem.values.get(propertyIndex);
        // A null value is accepted for every property type.
        if (value == null) {
            return;
        }
        if (!this.getValueType().isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException(
                "value is not " + this.getValueType().getName()
                + ": index=" + propertyIndex + ", contentItem=" + contentItem);
        }
    }

    public void validate(DbContentItem contentItem, DbContentItem expected, int propertyIndex)
    throws IllegalArgumentException {

        Object value = contentItem.values.get(propertyIndex);
        // With no expected item, the value is compared with itself rather than with a missing
        // value.
        Object expectedValue = (expected == null) ? value : expected.values.get(propertyIndex);
        if (!DbObject.equal(value, expectedValue)) {
            throw new IllegalArgumentException(
                "value != expected value: index=" + propertyIndex + ", contentItem=" + contentItem
                + ", expectedItem=" + expected);
        }
    }

}
