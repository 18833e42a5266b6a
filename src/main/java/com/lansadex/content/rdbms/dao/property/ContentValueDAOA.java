package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.DAOSupport;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * The archived value of an archived item for one property (PCSVALUESA), copied from the active
 * value when the item is archived.
 */
public class ContentValueDAOA extends DAOSupport {

    /**
     * Keyed by item, item version and property, so each archived item version holds its own
     * values.
     */
    public static class Id implements Serializable {
        public int itemId;
        public int itemVersion;
        public int propertyId;

        public Id() {
        }

        /**
         * Parses the toString form, e.g. "12:3:7" gives item 12, version 3, property 7.
         */
        public Id(String s) {
            StringTokenizer st = new StringTokenizer(s, ":");
            itemId = Integer.parseInt(st.nextToken());
            itemVersion = Integer.parseInt(st.nextToken());
            propertyId = Integer.parseInt(st.nextToken());
        }

        public boolean equals(Object o) {
            // Compares the text form, which matches equality of all three ints.
            return o instanceof Id && o.toString().equals(toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return itemId + ":" + itemVersion + ":" + propertyId;
        }
    }

    private int itemId;
    private int itemVersion;
    private int propertyId;
    private ContentItemDAOA item;
    private ContentPropertyDAOA property;
    private int propertyType;
    private String shortValue;
    private String longValue;

    /**
     * Item and version come from the archived item, so the value belongs to that one version.
     */
    ContentValueDAOA(ContentItemDAOA item, ContentPropertyDAOA property) {
        this.item = item;
        this.property = property;
        this.itemId = item.getId();
        this.itemVersion = item.getVersion();
        this.propertyId = property.getId();
        this.propertyType = property.getType();
    }

    /**
     * The archived copy of an active value, of the same kind. File values get their archived file
     * later (FileValueDAOA.setValue).
     */
    public static ContentValueDAOA newArchive(ContentValueDAO active, ContentItemDAOA item, ContentPropertyDAOA property) {
        ContentValueDAOA archived;
        // Each active kind maps to its archived kind. Item references, collection members and enum
        // selections are taken here, at construction.
        if (active instanceof ImageValueDAO) {
            archived = new ImageValueDAOA(item, property);
        }
        else if (active instanceof FileValueDAO) {
            archived = new FileValueDAOA(item, property);
        }
        else if (active instanceof ItemValueDAO) {
            archived = new ItemValueDAOA(item, property, ((ItemValueDAO) active).getReferenceId());
        }
        else if (active instanceof CollectionValueDAO) {
            // The active getValue reads with flush, so members added in this transaction are
            // archived too. The constructor copies the list.
            archived = new CollectionValueDAOA(item, property, (java.util.List) active.getValue());
        }
        else if (active instanceof EnumValueDAO) {
            archived = new EnumValueDAOA(item, property, ((EnumValueDAO) active).getSelected());
        }
        else {
            archived = new ContentValueDAOA(item, property);
        }
        // The text columns are copied for every kind, subclasses included, so the scalar text
        // carries over whatever the class.
        archived.shortValue = active.getShortValue();
        archived.longValue = active.getLongValue();
        return archived;
    }

    public int getItemId() { return itemId; }
    public int getItemVersion() { return itemVersion; }
    public int getPropertyId() { return propertyId; }
    public ContentPropertyDAOA getProperty() { return property; }

    /**
     * The scalar value, as ContentValueDAO.getValue gives it.
     */
    public Object getValue() {
        // Uses the same column rule and parsing as the active value, so both read the same text
        // alike.
        return ContentValueDAO.toValue(propertyType, propertyType == DbContentProperty.Types.LONG_TEXT ? longValue : shortValue);
    }

    protected DAOSupport getLoadOwner() {
        return item;
    }
}
