package com.lansadex.content.rdbms.dao;

import javax.jdo.PersistenceManager;

/**
 * The one row of PCSUNIQUEIDS: the next id to hand out to new directory items and other keyed
 * objects.
 */
public class UniqueIdsDAO extends DAOSupport {

    public static class Id extends DAOId {
        public Id() {
        }

        public Id(int id) {
            super(id);
        }

        public Id(String s) {
            super(s);
        }
    }

    private int id;
    private int nextId;

    private UniqueIdsDAO() {
    }

    public static UniqueIdsDAO get(PersistenceManager pm) {
        // Uses SystemDAO.ID as its key. The table has only the single row with that id.
        return (UniqueIdsDAO) DirectoryItemDAO.getObject(pm, new Id(SystemDAO.ID));
    }

    public int getNextId() { return nextId; }
    public void setNextId(int nextId) { this.nextId = nextId; }
}
