package com.lansadex.content.rdbms.properties;

/**
 * Property kind for type code 2, whose values are Integer.
 */
final class IntegerProperty
extends    AbstractProperty {

    /**
     * Code 2, matching IntegerPropertyDAO.
     */
    public int getTypeCode() {
        return 2;
    }

    public Class getValueType() {
        return Integer.class;
    }

}
