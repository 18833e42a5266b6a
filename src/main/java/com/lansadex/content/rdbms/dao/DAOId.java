package com.lansadex.content.rdbms.dao;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Object id of the DAOs keyed by one int. Its string form is "<id>"; subclasses append their
 * further keys separated by ':'.
 */
public class DAOId implements Serializable {

    public int id;

    public DAOId() {
    }

    public DAOId(int id) {
        this.id = id;
    }

    public DAOId(String s) {
        this(new StringTokenizer(s, ":"));
    }

    /**
     * Reads only the first token, so a subclass can go on reading its further keys from the same
     * tokenizer. A missing or non-numeric first token throws.
     */
    protected DAOId(StringTokenizer st) {
        id = Integer.parseInt(st.nextToken());
    }

    public boolean equals(Object o) {
        // Equal only for the same class and string form, so ids of different DAO classes never
        // match, even with the same number.
        return o != null && o.getClass() == getClass() && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return String.valueOf(id);
    }
}
