/*
 * Drives the edit lifecycle of one object by coordinating EditLocks, which keeps its lock record
 * in the database, and EditPersister, which reads, writes and deletes its stored data. Editing
 * starts with edit() or edit(lockId). Changes are flagged by markModified(), written by save(),
 * and dropped by cancel(), which reloads stored state when something was modified. After taking a
 * lock, edit() and save() re-read, reload and re-acquire, repeating up to a fixed bound while the
 * acquire call returns true. DataNotFoundExceptions pass through evaluate, so an object found to
 * be deleted also loses its locks.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.Processor;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.error.DataEditException;
import com.lansadex.content.data.error.DataEditRevokedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbEditLockType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class EditDriver implements Editable {

  /**
   * Upper bound on the read, load and re-acquire passes in edit() and save(); if the last acquire
   * still returns true at the bound, only an info message is logged and the method returns
   * normally.
   */
  private static final int MAX_LOCK_ATTEMPTS = 8;

  public EditDriver(RdbiSiteRep site, EditableObject object, boolean persistent, boolean restoring) {
    this.object = object;
    this.locks = new EditLocks(site, new LockManager(), object);
    this.persister = new EditPersister(object, persistent, restoring);
  }


  //--------------------------------------------------------
  // EDIT LIFECYCLE
  //--------------------------------------------------------

  public void edit() throws DataException {
    // Set once the first lock is taken so the finally block deletes it if a later step throws;
    // cleared just before normal exit so the lock is kept.
    boolean release = false;
    try {
      checkEditOk();
      object.load(false);
      locks.acquire(DbEditLockType.EDIT);
      release = true;
      int attempts = 0;
      boolean updated = true;
      // Each pass re-reads stored data, reloads the object and re-acquires, ending after the first
      // acquire that returns false or after MAX_LOCK_ATTEMPTS passes; for example true, true,
      // false stops after three passes.
      while (++attempts <= MAX_LOCK_ATTEMPTS && updated) {
        persister.read();
        object.load(false);
        try {
          updated = locks.acquire(DbEditLockType.EDIT);
        }
        catch(DataEditRevokedException x) {
          // A revocation during a pass deletes the lock rows and clears the revoked state, then
          // takes a fresh lock; updated keeps its previous value, so the loop continues.
          locks.release(true);
          locks.acquire(DbEditLockType.EDIT);
        }
      }
      if (updated) {
        log.info("Max edit lock attempts exceeded: " + locks.getObject().getName());
      }
      release = false;
    }
    catch(DataException x) {
      throw evaluate(x);
    }
    finally {
      if (release) locks.release(true);
    }
  }

  /**
   * Reattaches to a lock kept by cancel(false), whose return value is the id to pass here; -1,
   * which cancel(true) returns, starts a fresh edit, and 0 is rejected.
   */
  public void edit(int lockId) throws DataException {
    if (lockId == 0) {
      throw new IllegalArgumentException("lockId=0");
    }
    if (lockId == -1) {
      edit();
    }
    else {
      try {
        checkEditOk();
        locks.acquire(lockId);
      }
      catch(DataException x) {
        throw evaluate(x);
      }
      refresh();
    }
  }

  /**
   * Checks run in this order: a recorded revocation, a lock already held by this driver, a deleted
   * object, then the object's own rules; the first failure is thrown.
   */
  private void checkEditOk() throws DataException {
    locks.checkNotRevoked();
    locks.checkNotLocked();
    persister.checkNotDeleted();
    object.checkEditOk();
  }

  public Object save() throws DataException {
    // When the license check fails, nothing is locked or written and an error is logged, but null
    // is returned just as on success.
    if (!Processor.licsOkay()) {
      log.error("The maximum number of Content Items for this license has been reached.  No additional Content Items may be created.");
      return null;
    }
    try {
      checkModifyOk();
      object.checkSaveOk();
      locks.acquire(DbEditLockType.EDIT);
      persister.write();
      modified = false;
      int attempts = 0;
      boolean updated = true;
      // Same bounded loop as in edit(); the lock stays held after save(), so editing can continue.
      while (++attempts <= MAX_LOCK_ATTEMPTS && updated) {
        persister.read();
        object.load(false);
        updated = locks.acquire(DbEditLockType.EDIT);
      }
      if (updated) {
        log.info("Max edit lock attempts exceeded: " + locks.getObject().getName());
      }
    }
    catch(DataException x) {
      throw evaluate(x);
    }
    return null;
  }

  public void cancel() throws DataException {
    cancel(true);
  }

  public int cancel(boolean unlock) throws DataException {
    persister.checkNotDeleted();
    // The id is read before release() because release clears the lock record, after which getId()
    // returns -1.
    int lockId = (unlock) ? -1 : locks.getId();
    locks.release(unlock);
    // Drops unsaved changes by re-reading stored data; the lock has just been released, so reload
    // does not reload the object or refresh the lock.
    if (modified) {
      reload();
    }
    return lockId;
  }


  //--------------------------------------------------------
  // SHORT LIFECYCLE
  //--------------------------------------------------------

  public void refresh() throws DataException {
    locks.checkNotRevoked();
    persister.checkNotDeleted();
    reload();
  }

  private void reload() throws DataException {
    try {
      persister.read();
      modified = false;
      if (locks.isLocked()) {
        object.load(false);
        locks.refresh();
      }
    }
    catch(DataException x) {
      throw evaluate(x);
    }
  }

  public void refreshLocks() throws DataException {
    try {
      locks.refresh();
    }
    catch(DataException x) {
      throw evaluate(x);
    }
  }

  public int getLockId() {
    return locks.getId();
  }

  public void setLockStateSerialization(boolean serialize, boolean cancel) {
  }


  //--------------------------------------------------------
  // LOAD LIFECYCLE
  //--------------------------------------------------------

  public void load() throws DataException {
    locks.checkNotRevoked();
    persister.checkNotDeleted();
  }


  //--------------------------------------------------------
  // DELETE
  //--------------------------------------------------------

  public void delete() throws DataException {
    if (persister.isDeleted()) {
      return;
    }
    boolean release = false;
    try {
      // Throws DataLockedException while this driver holds an edit lock, so an object cannot be
      // deleted through the driver that is editing it.
      locks.checkNotLocked();
      object.checkDeleteOk();
      locks.acquire(DbEditLockType.DELETE);
      release = true;
      persister.delete();
    }
    finally {
      if (release) locks.release(true);
    }
  }


  //--------------------------------------------------------
  // QUERY
  //--------------------------------------------------------

  public void checkNotDeleted() throws DataException {
    persister.checkNotDeleted();
  }

  public boolean amEditing() throws DataException {
    return locks.isLocked();
  }

  public void confirmEditing() throws DataException {
    checkModifyOk();
  }

  /**
   * Probes by really taking and then releasing an edit lock, so lock rows are written; only a
   * DataEditException yields false, and other DataExceptions propagate.
   */
  public boolean couldEdit() throws DataException {
    try {
      edit();
      cancel();
      return true;
    }
    catch(DataEditException x) {
      return false;
    }
  }

  public AccountUser getEditor() throws DataException {
    return locks.getEditor();
  }

  public boolean isModified() throws DataException {
    return modified;
  }


  //--------------------------------------------------------
  // HELPER METHODS
  //--------------------------------------------------------

  public void checkModifyOk() throws DataException {
    locks.checkNotRevoked();
    locks.checkLocked();
    persister.checkNotDeleted();
  }

  public void markModified() throws DataException {
    checkModifyOk();
    modified = true;
  }

  public boolean isPersistent() throws DataException {
    return persister.isPersistent();
  }

  public boolean isDeleted() throws DataException {
    return persister.isDeleted();
  }

  public void unlock() throws DataException {
    locks.revokeAll();
  }

  public void revert(ArchivedVersion archivedVersion) throws DataException {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns its argument so callers can write throw evaluate(x); for a DataNotFoundException after
   * the persister has marked the object deleted, the held lock rows are deleted and the lock is
   * marked revoked.
   */
  private DataException evaluate(DataException x) throws DataException {
    if (x instanceof DataNotFoundException && persister.isDeleted()) {
      locks.objectDeleted();
    }
    return x;
  }

  protected EditPersister getPersister() {
    return persister;
  }

  //---------------------------- PRIVATE ---------------------------------

  private final Driveable object;
  private final EditLocks locks;
  private final EditPersister persister;
  private boolean modified = false;

  static interface Driveable {
    
    void load(boolean lockOnly) throws DataException;
    
    void checkEditOk() throws DataException;
    
    void checkSaveOk() throws DataException;
    
    void checkDeleteOk() throws DataException;
    
  }

  /**
   * During acquire(type), loads each related object that requests a lock before adding it to the
   * same lock set: lockOnly is true for REFERENCE and false for READ or EDIT, and other lock types
   * or lockables that are not EditableObject are not loaded.
   */
  private final class LockManager implements EditLocks.Manager {
    
    public boolean acquire(DbEditLockType lockType, EditLocks.Lockable object) throws DataException {
      if (object instanceof EditableObject) {
        EditableObject editable = (EditableObject)object;
        if (lockType == DbEditLockType.REFERENCE) {
          editable.load(true);
        }
        else if (lockType == DbEditLockType.READ || lockType == DbEditLockType.EDIT) {
          editable.load(false);
        }
      }
      return locks.acquire(lockType, object);
    }
    
  }

  private static Log log =
    LogFactory.getLog((EditDriver.editDriverClass == null)
                      ? (EditDriver.editDriverClass = loadClass("com.lansadex.content.data.impl.EditDriver"))
                      : EditDriver.editDriverClass);
  
  static Class editDriverClass;

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
  
}
