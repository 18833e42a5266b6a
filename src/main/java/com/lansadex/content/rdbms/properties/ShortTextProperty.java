package com.lansadex.content.rdbms.properties;

/**
 * Property kind for type code 0, whose values are String.
 */
final class ShortTextProperty
extends    AbstractProperty {

    /**
     * Code 0; shares String values with long text.
     */
    public int getTypeCode() {
        return 0;
    }

    public Class getValueType() {
        return String.class;
    }

}
