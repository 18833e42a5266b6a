package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.DAOSupport;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * The value an item holds for one property of its type (PCSVALUES). Scalar values are kept as
 * text: long text in LONGVALUE, all others in SHORTVALUE. Subclasses hold the other kinds.
 */
public class ContentValueDAO extends DAOSupport {

    /**
     * Keyed by item and property, so an item holds at most one value per property.
     */
    public static class Id implements Serializable {
        public int itemId;
        public int propertyId;

        public Id() {
        }

        public Id(int itemId, int propertyId) {
            this.itemId = itemId;
            this.propertyId = propertyId;
        }

        /**
         * Parses the toString form, e.g. "12:7" gives item 12, property 7. A missing part throws
         * NoSuchElementException.
         */
        public Id(String s) {
            StringTokenizer st = new StringTokenizer(s, ":");
            itemId = Integer.parseInt(st.nextToken());
            propertyId = Integer.parseInt(st.nextToken());
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).itemId == itemId && ((Id) o).propertyId == propertyId;
        }

        public int hashCode() {
            // E.g. item 2, property 3 gives 2*31+3 = 65. Overflow only wraps, which hashCode
            // allows.
            return itemId * 31 + propertyId;
        }

        public String toString() {
            return itemId + ":" + propertyId;
        }
    }

    private int itemId;
    private int propertyId;
    private ContentItemDAO item;
    private ContentPropertyDAO property;
    private int position;
    private int propertyType;
    private String shortValue;
    private String longValue;

    /**
     * Keeps ids and type from item and property, so the key and column choice need no later
     * loading. Both must be non-null.
     */
    protected ContentValueDAO(ContentItemDAO item, ContentPropertyDAO property) {
        this.item = item;
        this.property = property;
        this.itemId = item.getId();
        this.propertyId = property.getId();
        // The type is fixed here. A later change to the property's type does not reach this value.
        this.propertyType = property.getType();
    }

    /**
     * A new value of the kind the property's type holds.
     */
    public static ContentValueDAO newValue(ContentItemDAO item, ContentPropertyDAO property) {
        // Codes 4 to 8 have their own subclasses. Any other code, such as 9, is kept as text in
        // this class.
        switch (property.getType()) {
        case 4: return new ImageValueDAO(item, property);
        case 5: return new FileValueDAO(item, property);
        case 6: return new ItemValueDAO(item, property);
        case 7: return new CollectionValueDAO(item, property);
        case 8: return new EnumValueDAO(item, property);
        default: return new ContentValueDAO(item, property);
        }
    }

    public int getItemId() { return itemId; }
    public int getPropertyId() { return propertyId; }
    public ContentPropertyDAO getProperty() { return property; }
    public int getPropertyType() { return propertyType; }
    public void setPosition(int position) { this.position = position; }

    /**
     * The value as String (short and long text), Integer, Date, Boolean or Double; null when
     * unset.
     */
    public Object getValue() {
        return toValue(propertyType, propertyType == DbContentProperty.Types.LONG_TEXT ? longValue : shortValue);
    }

    public void setValue(Object value) {
        String text = toText(value);
        // Exactly one column holds the text, and the other is cleared, so a value never sits in
        // both.
        shortValue = propertyType == DbContentProperty.Types.LONG_TEXT ? null : text;
        longValue = propertyType == DbContentProperty.Types.LONG_TEXT ? text : null;
    }

    static Object toValue(int propertyType, String text) {
        if (text == null) {
            return null;
        }
        switch (propertyType) {
        // Integer.valueOf and Double.valueOf throw NumberFormatException on malformed text.
        // Boolean.valueOf gives false for anything but "true", ignoring case.
        case DbContentProperty.Types.INTEGER: return Integer.valueOf(text);
        // Dates are stored as epoch milliseconds, e.g. "86400000" is one day after the epoch.
        case DbContentProperty.Types.DATE: return new Date(Long.parseLong(text));
        case DbContentProperty.Types.BOOLEAN: return Boolean.valueOf(text);
        case DbContentProperty.Types.DOUBLE: return Double.valueOf(text);
        default: return text;
        }
    }

    static String toText(Object value) {
        if (value == null) {
            return null;
        }
        // Everything but Date goes through toString, so Integer, Double and Boolean read back
        // through toValue.
        return value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString();
    }

    /**
     * Package-private so newArchive can copy both columns unchanged.
     */
    String getShortValue() { return shortValue; }
    String getLongValue() { return longValue; }

    protected DAOSupport getLoadOwner() {
        return item;
    }
}
