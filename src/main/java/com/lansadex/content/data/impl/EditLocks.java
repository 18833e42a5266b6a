/*
 * Manages one object's lock set, a database row that records a lock type for each object id, and
 * tracks whether this instance holds the set, is building it, or has been revoked. acquire(type)
 * rebuilds the set in memory from the root object, lets each object add related objects through
 * the Manager and acquire(type, object), then inserts or updates the row; acquire(lookupId)
 * instead attaches to a row saved earlier. A revocation is cached in revoked and rethrown by most
 * calls until release() clears it.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.error.DataEditRevokedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataNotEditingException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbEditLockType;
import com.lansadex.content.rdbms.DbEditLocks;
import com.lansadex.content.rdbms.RdbmsEditLocks;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class EditLocks {
  
  public EditLocks(RdbiSiteRep site, Manager manager, Lockable object) {
    this.site = site;
    this.manager = manager;
    this.object = object;
    this.rdbmsLocks =
      (RdbmsEditLocks)site.getRdbmsApi().getType
      ((rdbmsEditLocksClass == null)
       ? (rdbmsEditLocksClass = loadClass("com.lansadex.content.rdbms.RdbmsEditLocks"))
       : rdbmsEditLocksClass);
  }

  public Lockable getObject() {
    return object;
  }

  /**
   * Attaches to an existing row by lookup id instead of building a new set; this is refused while
   * a lock is held, while acquiring, or after a revocation.
   */
  public void acquire(int lookupId) throws DataException {
    if (lookupId == 0) {
      throw new IllegalArgumentException("lockId=0");
    }
    if (acquired) {
      throw new IllegalStateException("locked");
    }
    if (acquiring) {
      throw new IllegalStateException("locking");
    }
    if (revoked != null) {
      throw revoked;
    }
    try {
      dbLocks = rdbmsLocks.find(lookupId);
      // acquired is set before revoking because revokeLocks records a revocation only for a held
      // lock; a row with a revoked time, or no row at all, ends revoked and throws.
      acquired = true;
      if (dbLocks.revokedTime != null) {
        revokeLocks(null);
        throw revoked;
      }
    }
    catch(DataNotFoundException x) {
      acquired = true;
      revokeLocks(null);
      throw revoked;
    }
  }

  public boolean acquire(DbEditLockType lockType) throws DataException {
    if (lockType == null) {
      throw new NullPointerException("lockType is null");
    }
    if (acquiring) {
      throw new IllegalStateException("locking");
    }
    if (revoked != null) {
      throw revoked;
    }
    // The copy lets the finally block restore the previous row if anything fails; on success
    // dbSaved is pointed at the new row, so the same finally block keeps it.
    DbEditLocks dbSaved = (dbLocks == null) ? null : dbLocks.copy();
    acquiring = true;
    try {
      // The set is always rebuilt: only the row id and lookup id carry over, and every entry comes
      // from this call's propagation.
      dbLocks = new DbEditLocks();
      if (dbSaved != null) {
        dbLocks.id = dbSaved.id;
        dbLocks.lookupId = dbSaved.lookupId;
      }
      dbLocks.objectId = object.getId();
      dbLocks.userId = getUserId();
      // The root entry is stored before lockAcquired, so a related object that asks to lock the
      // root with the same type is refused, which stops the recursion.
      dbLocks.entries.put(new Integer(dbLocks.objectId), lockType);
      object.lockAcquired(manager, lockType);
      boolean updated = true;
      // With no earlier row the set is inserted and true is returned; otherwise the result of
      // update is returned.
      if (dbSaved == null) {
        rdbmsLocks.insert(dbLocks);
      }
      else {
        updated = rdbmsLocks.update(dbLocks);
      }
      dbSaved = dbLocks;
      acquired = true;
      return updated;
    }
    catch(DataException x) {
      throw evaluate(x);
    }
    finally {
      dbLocks = dbSaved;
      acquiring = false;
    }
  }
  
  public boolean acquire(DbEditLockType lockType, Lockable object) throws DataException {
    if (lockType == null) {
      throw new NullPointerException("lockType is null");
    }
    if (object == null) {
      throw new NullPointerException("object is null");
    }
    if (!acquiring) {
      throw new IllegalStateException("not locking");
    }
    Integer objectId = new Integer(object.getId());
    DbEditLockType priorType = (DbEditLockType)dbLocks.entries.put(objectId, lockType);
    // An entry is raised only when it is new or its previous type has a lower value; otherwise the
    // old type is put back and false is returned, so each object is notified once per rise and
    // cycles between objects stop. The local acquired is per entry and does not change the field.
    boolean acquired = (priorType == null || priorType.getValue() < lockType.getValue());
    if (acquired) {
      object.lockAcquired(manager, lockType);
    }
    else {
      dbLocks.entries.put(objectId, priorType);
    }
    return acquired;
  }
  
  /**
   * Re-acquires with the type recorded for the root object; a set with no root entry is treated as
   * revoked.
   */
  public boolean refresh() throws DataException {
    if (revoked != null) {
      throw revoked;
    }
    if (!acquired) {
      throw new DataNotEditingException(object.getName());
    }
    DbEditLockType lockType = (DbEditLockType)dbLocks.entries.get(new Integer(dbLocks.objectId));
    if (lockType == null) {
      revokeLocks(null);
      throw revoked;
    }
    return acquire(lockType);
  }
  
  /**
   * With deleteLocks false the database row survives, so its lookup id can later be passed to
   * acquire(lookupId); revoked is cleared too, so this instance can lock again.
   */
  public void release(boolean deleteLocks) throws DataException {
    if (acquiring) {
      throw new IllegalStateException("locking");
    }
    if (!acquired) {
      return;
    }
    if (deleteLocks) {
      deleteLocks();
    }
    acquired = false;
    revoked = null;
    dbLocks = null;
  }
  
  protected void finalize() throws Throwable {
    release(true);
  }
  
  /**
   * Revokes in the database by object id, then records the revocation here if a lock is held.
   */
  public void revokeAll() throws DataException {
    rdbmsLocks.revoke(object.getId());
    revokeLocks(null);
  }
  
  public void objectDeleted() throws DataException {
    if (acquired && revoked == null) {
      deleteLocks();
      revoked = new DataEditRevokedException(object.getName(), null, null);
    }
  }
  
  /**
   * dbLocks is cleared first, so revokeLocks records the revocation without deleting any row; in
   * acquire(type) the finally block then restores the copy taken before the call.
   */
  private DataException evaluate(DataException x) throws DataException {
    if (x instanceof DataEditRevokedException) {
      dbLocks = null;
      revokeLocks(x);
    }
    return x;
  }

  private void revokeLocks(DataException cause) throws DataException {
    if (acquired && revoked == null) {
      deleteLocks();
      if (cause == null) {
        revoked = new DataEditRevokedException(object.getName(), null, null);
      }
      else {
        revoked = (DataEditRevokedException)cause;
      }
    }
  }

  private void deleteLocks() throws DataException {
    if (dbLocks != null) {
      try {
        rdbmsLocks.delete(dbLocks.id);
      }
      catch(DataNotFoundException x) {
        // ignore
      }
      dbLocks = null;
    }
  }
  
  public int getId() {
    // -1 means no lock row, which EditDriver.edit(int) treats as a request for a fresh edit.
    return (dbLocks == null) ? -1 : dbLocks.lookupId;
  }
  
  public boolean isAcquired() throws DataException {
    return acquired;
  }
  
  public boolean isAcquiring() throws DataException {
    return acquiring;
  }
  
  public boolean isLocked() throws DataException {
    return acquired && revoked == null;
  }
  
  public boolean isRevoked() throws DataException {
    return revoked != null;
  }
  
  public AccountUser getEditor() throws DataException {
    // Asks the database who holds the lock on this object id, not whether this instance holds it,
    // and maps that user's directory id to a site object.
    DbAccountUser user = rdbmsLocks.selectEditor(object.getId());
    if (user == null) {
      return null;
    }
    RdbiUniqueId uniqueId = new RdbiUniqueId(user.directoryItem.directoryId);
    return (AccountUser)site.getUniqueObject(uniqueId);
  }
  
  public String getRevokedUser() throws DataException {
    return (revoked == null) ? null : revoked.getRevokedUser();
  }
  
  public Date getRevokedTime() throws DataException {
    return (revoked == null) ? null : revoked.getRevokedTime();
  }

  public void checkLocked() throws DataException {
    if (!isLocked()) {
      throw new DataNotEditingException(object.getName());
    }
  }

  public void checkNotLocked() throws DataException {
    if (isLocked()) {
      throw new DataLockedException("DataLockedSelf");
    }
  }
  
  public void checkNotRevoked() throws DataException {
    if (revoked != null) {
      throw revoked;
    }
  }
  
  /**
   * lockAcquired is where an object requests locks on related objects through the Manager; the
   * constants are aliases for the DbEditLockType values.
   */
  public interface Lockable {
    
    int getId() throws DataException;
    
    String getName() throws DataException;
    
    void lockAcquired(Manager manager, DbEditLockType lockType) throws DataException;
    
    static DbEditLockType REFERENCE_LOCK = DbEditLockType.REFERENCE;
    static DbEditLockType READ_LOCK = DbEditLockType.READ;
    static DbEditLockType EDIT_LOCK = DbEditLockType.EDIT;
    static DbEditLockType DELETE_LOCK = DbEditLockType.DELETE;
    
  }

  public interface Manager {

    boolean acquire(DbEditLockType lockType, Lockable object) throws DataException;

  }
  
  //---------------------------- PRIVATE ---------------------------------

  private final RdbiSiteRep site;
  private final Manager manager;
  private final Lockable object;
  private final RdbmsEditLocks rdbmsLocks;
  private boolean acquired = false;
  /**
   * True only inside acquire(type); while set, acquire(type, object) is allowed, and release or a
   * second acquire throws IllegalStateException.
   */
  private boolean acquiring = false;
  private DataEditRevokedException revoked = null;
  private DbEditLocks dbLocks = null;

  private int getUserId() throws DataException {
    return site.getCurrentUserId();
  }

  public String toString() {
    try {
      String eol = System.getProperty("line.separator", "\n") + "\t";
      String nl = "," + eol;
      return new StringBuffer()
        .append("EditLocks {").append(eol)
        .append("acquired=").append(acquired).append(nl)
        .append("locking=").append(acquiring).append(nl)
        .append("object.id=").append(object.getId()).append(nl)
        .append("object.name=").append(object.getName()).append(nl)
        .append("user.id=").append(getUserId()).append(nl)
        .append("revoked=").append(revoked).append(nl)
        .append("revoked.time=").append(getRevokedTime()).append(nl)
        .append("revoked.user=").append(getRevokedUser()).append(nl)
        .append("dbLocks=").append(dbLocks)
        .append(" }")
        .toString();
    }
    catch(DataException x) {
      // A DataException while reading ids or names yields the exception text instead of the
      // description.
      return x.toString();
    }
  }

  private static final Log log =
    LogFactory.getLog((EditLocks.editLocksClass == null)
                      ? (EditLocks.editLocksClass = loadClass("com.lansadex.content.data.impl.EditLocks"))
                      : EditLocks.editLocksClass);
  
  static Class editLocksClass;
  static Class rdbmsEditLocksClass;

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

}
