package com.lansadex.content.data.impl;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.TypeKeys;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.schema.Fields;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The primary types, one per database property kind except enumerations (whose type is a
 * selection list). The keys are the TypeKeys constants, so callers may compare them with ==.
 */
class RdbiTypeOracle
{
    /**
     * The order here is the order getAllPrimaryTypes yields. Only TEXT_LINE has a real length
     * limit; Integer.MAX_VALUE stands for no limit on the others.
     */
    private static final List types = Collections.unmodifiableList(Arrays.asList(new RdbiPrimaryType[] {
        type(TypeKeys.TEXT_LINE, DbContentProperty.Types.SHORT_TEXT, String.class, Fields.Limits.MAX_SHORT_TEXT_LENGTH),
        type(TypeKeys.TEXT_BLOCK, DbContentProperty.Types.LONG_TEXT, String.class, Integer.MAX_VALUE),
        type(TypeKeys.INTEGER, DbContentProperty.Types.INTEGER, Integer.class, Integer.MAX_VALUE),
        type(TypeKeys.DATE, DbContentProperty.Types.DATE, Date.class, Integer.MAX_VALUE),
        type(TypeKeys.IMAGE, DbContentProperty.Types.IMAGE, ImagePropertyValue.class, Integer.MAX_VALUE),
        type(TypeKeys.FILE, DbContentProperty.Types.FILE, FilePropertyValue.class, Integer.MAX_VALUE),
        type(TypeKeys.ITEM_REF, DbContentProperty.Types.ITEM_REF, ContentItem.class, Integer.MAX_VALUE),
        type(TypeKeys.COLLECTION, DbContentProperty.Types.COLLECTION, Collection.class, Integer.MAX_VALUE),
        type(TypeKeys.BOOLEAN, DbContentProperty.Types.BOOLEAN, Boolean.class, Integer.MAX_VALUE),
        type(TypeKeys.REAL, DbContentProperty.Types.DOUBLE, Double.class, Integer.MAX_VALUE)
    }));

    /**
     * Both maps are filled once in the static block below and only read after class
     * initialisation.
     */
    private static final Map byKey = new HashMap();
    private static final Map byCode = new HashMap();

    static
    {
        // Keys and codes must be distinct; a repeated one would make the later type replace the
        // earlier in the map.
        for (Iterator i = types.iterator(); i.hasNext();)
        {
            RdbiPrimaryType type = (RdbiPrimaryType)i.next();
            byKey.put(type.getTypeKey(), type);
            // Codes are boxed to key the raw map, so getTypeByCode must box the same way to find
            // them.
            byCode.put(new Integer(type.getRdbmsTypeCode()), type);
        }
    }

    private static RdbiPrimaryType type(String key, int code, Class preferredClass, int maxLength)
    {
        // The unique id of a primary type is its database type code.
        return new RdbiPrimaryType(key, code, new RdbiUniqueId(code), preferredClass, maxLength);
    }

    /**
     * The list is unmodifiable, so remove on this iterator throws UnsupportedOperationException.
     */
    public static Iterator getAllPrimaryTypes()
    {
        return types.iterator();
    }

    /**
     * The primary type of the key, or null when no primary type has it.
     */
    public static DataType getTypeByKey(String key)
    {
        return (DataType)byKey.get(key);
    }

    /**
     * The primary type of a database property kind, or null for enumerations.
     */
    static RdbiPrimaryType getTypeByCode(int code)
    {
        // Enumerations have no entry, so their code returns null.
        return (RdbiPrimaryType)byCode.get(new Integer(code));
    }
}
