/*
 * Keeps one edit-lock record for one object: its ids, the owning user, revocation details and a
 * map of per-object lock entries. assignToDAO writes the object id, the context's user and the
 * entries to an EditLocksDAO, turning each lock type into its integer value. assignFromDAO reads
 * every field back and turns the integers into DbEditLockType values again. validate() checks the
 * record on its own, and validate(expected) compares it field by field with another record.
 * Equality and hashing use the id alone.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.dao.EditLocksDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DbEditLocks extends DbObject {

  /**
   * -1 until read from the DAO; validate rejects 0 for this and the other id fields but lets -1
   * through.
   */
  public int id = -1;
  public int lookupId = -1;

  public int objectId;
  public int userId = -1;

  public int revokedUserId = -1;
  public Date revokedTime = null;

  /**
   * Keys are Integer object ids, as the contains(new Integer(objectId)) check in validate shows;
   * in memory the values are DbEditLockType, and in the DAO they are Integer.
   */
  public Map entries = new HashMap();

  public void assignToDAO(Object dao, DAOContext context) throws DataException {
    EditLocksDAO d = (EditLocksDAO)dao;

    d.setLockObjectId(objectId);
    // The user written is the context's base user, not this.userId, so a record read from one user
    // and saved by another takes the second user's id.
    d.setUserId(context.getBase().getUserId());

    // The values are converted on this copy, so this.entries keeps its DbEditLockType values after
    // the call.
    Map map = new HashMap(entries);

    // the DAO stores lock types as their integer values
    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      DbEditLockType type = (DbEditLockType)entry.getValue();
      entry.setValue(new Integer(type.getValue()));
    }

    d.addEntries(map);
  }

  public void assignFromDAO(Object dao, DAOContext context) throws DataException {
    EditLocksDAO d = (EditLocksDAO)dao;

    id = d.getId();
    lookupId = d.getLookupId();
    objectId = d.getLockObjectId();
    userId = d.getUserId();
    revokedUserId = d.getRevokedUserId();
    revokedTime = d.getRevokedTime();
    // The loop below rewrites the values of the map that getEntries returned, so each value must
    // come in as an Integer or the cast throws ClassCastException.
    entries = d.getEntries();

    for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      int value = ((Integer)entry.getValue()).intValue();
      entry.setValue(DbEditLockType.getType(value));
    }
  }

  public DbEditLocks copy() {
    return (DbEditLocks)this.clone();
  }

  public boolean equals(Object object) {
    // Only ids are compared, so two records that were never loaded, both still at id -1, are equal
    // whatever their entries or users hold.
    return (object instanceof DbEditLocks) &&
      (((DbEditLocks)object).id == this.id);
  }

  public int hashCode() {
    return this.id;
  }

  public void validate() throws IllegalArgumentException {
    if (!DbObject.VALIDATE)
      return;

    // Zero is treated as invalid for every id field, while the default -1 passes.
    if (this.id == 0)
      throw new IllegalArgumentException("id == 0: this=" + this);

    if (this.lookupId == 0)
      throw new IllegalArgumentException("lookupId == 0: this=" + this);

    if (this.objectId == 0)
      throw new IllegalArgumentException("objectId == 0: this=" + this);

    if (this.userId == 0)
      throw new IllegalArgumentException("userId == 0: this=" + this);

     if (this.revokedUserId == 0)
      throw new IllegalArgumentException("revokedUserId == 0: this=" + this);

    if ( this.entries == null )
      throw new IllegalArgumentException("entries == null: this=" + this);
    // An empty map passes. A non-empty one must hold the owning object's id as a key: with
    // objectId 7, {7, 9} passes and {9} fails.
    if ( ! this.entries.isEmpty() )
      {
         /**
          * verify that if there are entries, then the object that has
          * the owning lock, has an entry
          */
         if ( !entries.keySet().contains(new Integer(objectId)) )
            {
                throw new IllegalArgumentException
                  ("!entries.keySet().contains(objectId): this=" + this);
            }
      }
  }

  public void validate(DbObject expectedObject) throws IllegalArgumentException {
    super.validate(expectedObject);

    DbEditLocks e = (DbEditLocks)expectedObject;

    if (id != e.id)
      throw new IllegalArgumentException("id != expected.id: this=" + this + ", expected=" + e);
    if (lookupId != e.lookupId)
      throw new IllegalArgumentException("lookupId != expected.lookupId: this=" + this + ", expected=" + e);
    if (objectId != e.objectId)
      throw new IllegalArgumentException("objectId != expected.objectId: this=" + this + ", expected=" + e);
    if (userId != e.userId)
      throw new IllegalArgumentException("userId != expected.userId: this=" + this + ", expected=" + e);
    if (revokedUserId != e.revokedUserId)
      throw new IllegalArgumentException("revokedUserId != expected.revokedUserId: this=" + this + ", expected=" + e);
    // The same reference, including both null, passes. Otherwise a null here, or Date.equals
    // returning false, fails, and that covers this being set while the expected value is null.
    if ((revokedTime != e.revokedTime) && (revokedTime == null || !revokedTime.equals(e.revokedTime)))
      throw new IllegalArgumentException("revokedTime != expected.revokedTime: this=" + this + ", expected=" + e);
    // Map.equals matches both keys and values, so the lock types must be equal as DbEditLockType
    // objects.
    if (! entries.equals(e.entries) )
      throw new IllegalArgumentException("entries != expected.entries: this=" + this + ", expected=" + e);
  }
}
