package com.lansadex.content.rdbms.dao;

import javax.jdo.listener.DeleteCallback;

/**
 * Root of the archived content DAOs, in PCSCONTENTA: a version of a content and its directory
 * item, copied from the active content by setActive.
 */
public abstract class DirectoryContentDAOA extends DAOSupport implements DeleteCallback {

    public static class Id extends DAOArchivedId {
        public Id() {
        }

        public Id(int id, int version) {
            super(id, version);
        }

        public Id(String s) {
            super(s);
        }
    }

    private int id;
    private int version;
    private DirectoryItemDAOA directoryItem;

    protected DirectoryContentDAOA(int id, int version) {
        this.id = id;
        this.version = version;
        // The archived item has the same (id, version) key as its content.
        this.directoryItem = new DirectoryItemDAOA(id, version);
    }

    public int getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public DirectoryItemDAOA getDirectoryItem() {
        return directoryItem;
    }

    public int getRevision(boolean load) {
        // The revision read is the copy kept on the archived item, taken from the active item by
        // setActive.
        return directoryItem.getRevision(load);
    }

    /**
     * Copies the active content into this archived version. Subclasses copy their own state after
     * calling this.
     */
    public void setActive(DirectoryContentDAO active) {
        // Only the directory item is copied here. A subclass that skips this call leaves the
        // archived item empty.
        directoryItem.setActive(active.getDirectoryItem());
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
        // Makes load forward to the archived item and makes isMarkedDeleted read its DELETED bit.
        return directoryItem;
    }
}
