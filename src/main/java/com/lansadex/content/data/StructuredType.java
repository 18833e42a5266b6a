package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.List;

/**
 * A data type made of an ordered list of named, typed properties.
 */
public interface StructuredType extends DataType {
    /**
     * A fresh list of the type's properties in order; changes take effect through setPropertyList.
     */
    List getPropertyList() throws DataException;

    /**
     * Replaces the property list as a whole; the list is in the form getPropertyList returns.
     */
    void setPropertyList(List properties) throws DataException;

    /**
     * The index is a position in the order of getPropertyList.
     */
    Property getProperty(int index) throws DataException;

    /**
     * The property whose name, uuid or unique id string is given.
     */
    Property getProperty(String name) throws DataException;

    /**
     * The position of the named property in the order of getPropertyList.
     */
    int getPropertyIndex(String name) throws DataException;

    /**
     * A new property of the data type, not yet in the property list.
     */
    Property createProperty(DataType type) throws DataException;

    /**
     * A new property that takes the selection list as its property type; like the other
     * createProperty, it is not yet in the property list.
     */
    Property createProperty(SelectionList list) throws DataException;

    /**
     * The property itself when it already has the data type, else a property of that type with
     * the same id, uuid and settings.
     */
    Property changePropertyType(Property property, DataType type) throws DataException;

    boolean isSystemType();

    boolean isSystemImageType();

    boolean isHidden();

    boolean isPublishable();

    /**
     * A property of a structured type.
     */
    public interface Property extends Unique {
        String getName() throws DataException;

        void setName(String name) throws DataException;

        String getDisplayName() throws DataException;

        void setDisplayName(String displayName) throws DataException;

        String getDescription() throws DataException;

        void setDescription(String description) throws DataException;

        DataType getPropertyType() throws DataException;

        /**
         * The database code of the property's kind.
         */
        int getPropertyTypeId() throws DataException;

        String getTypeString() throws DataException;

        /**
         * The maximum length of a value; 0 means no limit.
         */
        int getMaxLength() throws DataException;

        /**
         * 0 removes the limit.
         */
        void setMaxLength(int maxLength) throws DataException;

        boolean isRequiredToPublish() throws DataException;

        void setRequiredToPublish(boolean required) throws DataException;

        boolean isRequiredToCheckIn() throws DataException;

        void setRequiredToCheckIn(boolean required) throws DataException;

        boolean isRichText() throws DataException;

        void setRichText(boolean richText) throws DataException;

        Object getDefaultValue() throws DataException;

        void setDefaultValue(Object value) throws DataException;

        boolean allowToSetAsCardProperty() throws DataException;

        void setAllowToSetAsCardProperty(boolean allow) throws DataException;

        /**
         * The portal property the value is mapped to, or -1.
         */
        int getPortalPropertyId() throws DataException;

        /**
         * -1 maps the property to no portal property.
         */
        void setPortalPropertyId(int id) throws DataException;
    }

    /**
     * A property whose values are chosen from a selection list, its property type.
     */
    public interface EnumProperty extends Property {
        int getStyle() throws DataException;

        void setStyle(int style) throws DataException;
    }
}
