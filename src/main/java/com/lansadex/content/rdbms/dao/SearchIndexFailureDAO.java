package com.lansadex.content.rdbms.dao;

import java.io.Serializable;

/**
 * A document the search index failed to take (PCSSEARCHINDEXFAILURES), by document id and index
 * engine, with the action to retry.
 */
public class SearchIndexFailureDAO extends DAOSupport {

    public static class Id implements Serializable {
        public String id;
        public String type;

        public Id() {
        }

        public Id(String id, String type) {
            this.id = id;
            this.type = type;
        }

        /**
         * The form of toString: the type, ':', then the id (which may itself hold ':').
         */
        public Id(String s) {
            // Splits at the first ':', so the type must hold none while the id may: "t:a:b" gives
            // type "t" and id "a:b". A string with no ':' throws StringIndexOutOfBoundsException.
            int colon = s.indexOf(':');
            type = s.substring(0, colon);
            id = s.substring(colon + 1);
        }

        public boolean equals(Object o) {
            return o instanceof Id && o.toString().equals(toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return type + ":" + id;
        }
    }

    private String id;
    private String type;
    private int action;

    /**
     * The id and type form the key, and only the action can be changed.
     */
    public SearchIndexFailureDAO(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public int getAction() { return action; }
    public void setAction(int action) { this.action = action; }
}
