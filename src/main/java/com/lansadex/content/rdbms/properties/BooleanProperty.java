package com.lansadex.content.rdbms.properties;

/**
 * Property kind for type code 9, whose values are Boolean.
 */
final class BooleanProperty
extends    AbstractProperty {

    /**
     * Code 9, the BOOLEAN entry of DAOPropertyTypes.names.
     */
    public int getTypeCode() {
        return 9;
    }

    public Class getValueType() {
        return Boolean.class;
    }

}
