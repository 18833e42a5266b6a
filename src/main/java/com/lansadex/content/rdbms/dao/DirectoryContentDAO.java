package com.lansadex.content.rdbms.dao;

import javax.jdo.listener.DeleteCallback;

/**
 * Root of the content DAOs (one per directory item type that has content), in PCSCONTENT. A content
 * has the id of its directory item, which it owns: the item follows it into the store and out,
 * and the item's DELETED attribute marks the content deleted.
 */
public abstract class DirectoryContentDAO extends DAOSupport implements DeleteCallback {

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

    /**
     * A new content comes with a new directory item of its id; the two share the key column.
     */
    protected DirectoryContentDAO(int id) {
        this.id = id;
        // Item and content share the id, e.g. content 42 comes with directory item 42.
        this.directoryItem = new DirectoryItemDAO(id);
    }

    public int getId() {
        return id;
    }

    public DirectoryItemDAO getDirectoryItem() {
        return directoryItem;
    }

    public int getRevision(boolean load) {
        // The revision is kept on the directory item, so the content and its item report the same
        // one.
        return getDirectoryItem().getRevision(load);
    }

    /**
     * The directory item goes with its content.
     */
    public void jdoPreDelete() {
        // Skips an item already deleted in this persistence manager, so deleting both together
        // does not delete it twice.
        if (directoryItem != null && !directoryItem.isDeleted()) {
            getPersistenceManager().deletePersistent(directoryItem);
        }
    }

    protected DAOSupport getLoadOwner() {
        // Makes load forward to the item and makes isMarkedDeleted read the item's DELETED bit.
        return getDirectoryItem();
    }
}
