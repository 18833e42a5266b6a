package com.lansadex.content.rdbms.dao;

/**
 * Root of the content DAOs (one per directory item type that has content), in PCSCONTENT. A content
 * has the id of its directory item, which it owns: the item follows it into the store and out,
 * and the item's DELETED attribute marks the content deleted.
 */
public abstract class DirectoryContentDAO extends DAOSupport {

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
    private DirectoryItemDAO directoryItem;

    protected DirectoryContentDAO(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * A new content gets a new directory item of its id here.
     */
    public DirectoryItemDAO getDirectoryItem() {
        if (directoryItem == null && (isNew() || getPersistenceManager() == null)) {
            directoryItem = new DirectoryItemDAO(id);
        }
        return directoryItem;
    }

    public int getRevision(boolean load) {
        return getDirectoryItem().getRevision(load);
    }

    protected DAOSupport getLoadOwner() {
        return getDirectoryItem();
    }
}
