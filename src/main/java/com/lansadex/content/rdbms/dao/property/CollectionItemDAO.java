package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.DAOSupport;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * One member of a collection value (PCSCOLLECTIONS): the referenced item id at a position.
 */
public class CollectionItemDAO extends DAOSupport {

    /**
     * Keyed by item, property and position, so one row holds each member slot of a value.
     */
    public static class Id implements Serializable {
        public int itemId;
        public int propertyId;
        public int position;

        public Id() {
        }

        public Id(String s) {
            // Parses the toString form, e.g. "12:7:0" gives item 12, property 7, position 0. A
            // missing part throws NoSuchElementException.
            StringTokenizer st = new StringTokenizer(s, ":");
            itemId = Integer.parseInt(st.nextToken());
            propertyId = Integer.parseInt(st.nextToken());
            position = Integer.parseInt(st.nextToken());
        }

        public boolean equals(Object o) {
            // Compares the text form, which matches equality of all three ints.
            return o instanceof Id && o.toString().equals(toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return itemId + ":" + propertyId + ":" + position;
        }
    }

    private int itemId;
    private int propertyId;
    private int position;
    private CollectionValueDAO collection;
    private int referencedId;

    /**
     * Copies item and property ids from the value, so the row matches the owner's PCSCOLLECTIONS
     * query.
     */
    CollectionItemDAO(CollectionValueDAO collection, int position, int referencedId) {
        this.collection = collection;
        this.itemId = collection.getItemId();
        this.propertyId = collection.getPropertyId();
        this.position = position;
        this.referencedId = referencedId;
    }

    public CollectionValueDAO getCollection() { return collection; }
    public int getReferencedId() { return referencedId; }
    /**
     * Package-private. Only CollectionValueDAO changes a reference, when it rewrites a slot in
     * place.
     */
    void setReferencedId(int referencedId) { this.referencedId = referencedId; }
}
