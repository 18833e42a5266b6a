package com.lansadex.content.rdbms.properties;

/**
 * Property kind for type code 1, whose values are String.
 */
final class LongTextProperty
extends    AbstractProperty {

    /**
     * Code 1; shares String values with short text.
     */
    public int getTypeCode() {
        return 1;
    }

    public Class getValueType() {
        return String.class;
    }

}
