package com.lansadex.content.rdbms.properties;

/**
 * Property kind for type code 10, whose values are Double.
 */
final class DoubleProperty
extends    AbstractProperty {

    /**
     * Code 10, matching DoublePropertyDAO.
     */
    public int getTypeCode() {
        return 10;
    }

    public Class getValueType() {
        return Double.class;
    }

}
