/*
 * String keys for the built-in data types: short and long text, integer, real, boolean, date, item
 * reference, collection, file and image. Each key is dotted under type.
 */
package com.lansadex.content.data;

public class TypeKeys {
    public static final String TEXT_LINE = "type.text.short";
    public static final String TEXT_BLOCK = "type.text.long";
    public static final String INTEGER = "type.integer";
    public static final String REAL = "type.real";
    public static final String BOOLEAN = "type.boolean";
    public static final String DATE = "type.date";
    public static final String ITEM_REF = "type.reference";
    public static final String COLLECTION = "type.collection";
    public static final String FILE = "type.file";
    public static final String IMAGE = "type.image";

    public TypeKeys() {
    }
}
