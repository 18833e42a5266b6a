package com.lansadex.content.rdbms.dao;

/**
 * One lock of a lock set (PCSEDITLOCKSENTRIES): the locked object, the lock type, and the lock
 * mode (the least lock type of another set that conflicts with it).
 */
public class EditLocksEntryDAO extends DAOSupport {

    private int id;
    private EditLocksDAO locks;
    private int objectId;
    private int lockType;
    private int lockMode;
    /**
     * False until the set's commit(); until then the lock does not conflict with other sets'
     * committed locks.
     */
    private boolean committed;

    /**
     * The lock mode comes from the set's lockModes table for this lock type.
     */
    EditLocksEntryDAO(int id, EditLocksDAO locks, int objectId, int lockType, int lockMode) {
        this.id = id;
        this.locks = locks;
        this.objectId = objectId;
        this.lockType = lockType;
        this.lockMode = lockMode;
    }

    public EditLocksDAO getEditLocks() { return locks; }
    int getObjectId() { return objectId; }
    int getLockType() { return lockType; }
    void setCommitted(boolean committed) { this.committed = committed; }
}
