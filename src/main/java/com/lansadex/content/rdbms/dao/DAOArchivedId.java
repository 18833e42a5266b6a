package com.lansadex.content.rdbms.dao;

import java.util.StringTokenizer;

/**
 * Object id of archived DAOs: the active id and the archived version.
 */
public class DAOArchivedId extends DAOId {

    public int version;

    /**
     * A JDO object id class needs a public no-argument constructor. The version stays 0.
     */
    public DAOArchivedId() {
    }

    public DAOArchivedId(int id, int version) {
        super(id);
        this.version = version;
    }

    public DAOArchivedId(String s) {
        // The string form is DAOId's form plus ":version", as toString writes it. For example,
        // version 3 adds ":3".
        this(new StringTokenizer(s, ":"));
    }

    protected DAOArchivedId(StringTokenizer st) {
        super(st);
        // DAOId takes its tokens first. A missing version token throws NoSuchElementException, and
        // a non-number throws NumberFormatException.
        version = Integer.parseInt(st.nextToken());
    }

    public String toString() {
        return super.toString() + ":" + version;
    }
}
