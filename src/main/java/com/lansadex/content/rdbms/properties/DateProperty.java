package com.lansadex.content.rdbms.properties;

import java.util.Date;

/**
 * Property kind for type code 3, whose values are Date.
 */
final class DateProperty
extends    AbstractProperty {

    /**
     * Code 3, matching DatePropertyDAO.
     */
    public int getTypeCode() {
        return 3;
    }

    public Class getValueType() {
        return Date.class;
    }

}
