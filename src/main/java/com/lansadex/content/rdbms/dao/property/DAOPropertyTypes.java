package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.util.EnumNames;

/**
 * Names of the property types (DbContentProperty.Types), indexed by type code.
 */
public final class DAOPropertyTypes {

    /**
     * A name's index is its type code, so this order is fixed: SHORT_TEXT is 0 and DOUBLE is 10.
     */
    public static final EnumNames names = new EnumNames(new String[] {
        "SHORT_TEXT", "LONG_TEXT", "INTEGER", "DATE", "IMAGE", "FILE", "ITEM_REF", "COLLECTION",
        "ENUMERATION", "BOOLEAN", "DOUBLE" });

    private DAOPropertyTypes() {
    }
}
