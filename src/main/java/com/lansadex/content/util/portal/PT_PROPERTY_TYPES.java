/*
 * Integer codes for property value types, sparse (0, 3, 5, 7, 8, 72), with 0 named invalid.
 */
package com.lansadex.content.util.portal;

public final class PT_PROPERTY_TYPES
{
    static public final int PT_PROPTYPE_INVALID = 0;
    static public final int PT_PROPTYPE_LONG = 3;
    static public final int PT_PROPTYPE_DOUBLE = 5;
    static public final int PT_PROPTYPE_DATE = 7;
    static public final int PT_PROPTYPE_STRING = 8;
    static public final int PT_PROPTYPE_REF = 72;
}
