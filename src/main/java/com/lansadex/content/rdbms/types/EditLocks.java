/*
 * Stores sets of edit locks through JDO DAOs, each set being one record plus per-object entries,
 * and finds conflicts between sets with a direct SQL query. Each public method wraps its work in
 * an Operation whose execute body uses that Operation's persistence manager. A set is never
 * changed in place: update inserts a replacement set, checks it for conflicts and then deletes the
 * old one, so the id changes while the lookup id is carried over. A revoked set is deleted on its
 * next update, which reports who revoked it.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataEditRevokedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbEditLockType;
import com.lansadex.content.rdbms.DbEditLocks;
import com.lansadex.content.rdbms.DbEditLocksConflict;
import com.lansadex.content.rdbms.RdbmsEditLocks;
import com.lansadex.content.rdbms.dao.DirectoryItemDAO;
import com.lansadex.content.rdbms.dao.EditLocksDAO;
import com.lansadex.content.rdbms.dao.EditLocksEntryDAO;
import com.lansadex.content.rdbms.impl.ContentConnection;
import com.lansadex.content.rdbms.impl.RdbmsPersistence;
import com.lansadex.content.rdbms.impl.RdbmsTransactions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class EditLocks extends Content implements RdbmsEditLocks {
  /**
   * Id objects wrap the integer key of EditLocksDAO; the Object overload takes the key from a
   * DbEditLocks value's id field.
   */
  public Object newObjectId(int id) { return new EditLocksDAO.Id(id); }
  public Object newObjectId(Object o) { return new EditLocksDAO.Id(((DbEditLocks)o).id); }
  public Object newObject(Object id) { return new EditLocksDAO(getId(id)); }

  public Object newValueObject() { return new DbEditLocks(); }

  public DbEditLocks find(final int lookupId) throws DataException {
    return (DbEditLocks)new Operation() {
      protected Object execute(Object param) throws Exception {
        EditLocksDAO dao = EditLocksDAO.find(pm, lookupId);
        dao.load();
        DbEditLocks vo = new DbEditLocks();
        vo.assignFromDAO(dao, this);
        return vo;
      }
    }.run(null);
  }

  public void update(Object object) throws DataException {
    update((DbEditLocks)object);
  }

  /**
   * A new set is its own lookup id: if insert returns 41, id and lookupId are both 41, and a later
   * update that replaces the set keeps lookupId 41.
   */
  public void insert(Object object) throws DataException {
    DbEditLocks vo = (DbEditLocks)object;
    vo.id = insert(vo, null);
    vo.lookupId = vo.id;
    vo.userId = getUserId();
  }

  /**
   * Writes a new set under a fresh id in two phases: persist it and checkpoint, then reload it,
   * check revocation and conflicts, and only then call dao.commit(). When existing is given, it is
   * passed to dao.commit(existing) before the first checkpoint, and the conflict check ignores
   * existing's own entries.
   */
  private int insert(final DbEditLocks vo, final EditLocksDAO existing) throws DataException {
    return ((Integer)new Operation(null, vo) {
      protected Object execute(Object param) throws Exception {
        int newId = uniqueIds.nextId();
        setObjectId(newObjectId(newId));
        EditLocksDAO dao = (EditLocksDAO)getNewObject();
        dao.persist(pm);
        vo.assignToDAO(dao, this);
        if(existing != null)
          dao.commit(existing);
        checkpoint();
        try {
          // Reloading reads back the stored state, so a revocation already recorded against the
          // new set is seen here and treated as an optimistic verification failure.
          dao.reload();
          if(dao.getRevokedTime() != null)
            throw new JDOOptimisticVerificationException("New locks were revoked", dao);
          int oldId = existing == null ? -1 : existing.getId();
          checkConflicts(vo, oldId, newId);
          dao.commit();
          checkpoint();
        }
        catch(Throwable t) {
          // Any failure, a conflict included, is recorded with setException rather than thrown
          // here, and the new set is deleted in a fresh transaction so unchecked locks do not stay
          // stored.
          setException(t);
          beginTransaction();
          delete(newId);
        }
        return new Integer(newId);
      }
    }.run(null)).intValue();
  }

  /**
   * Returns false when the entries are unchanged and nothing is written, and true when the set was
   * replaced; vo.id then holds the replacement's id.
   */
  public boolean update(final DbEditLocks vo) throws DataException {
    return ((Boolean)new Operation(newObjectId(vo), vo) {
      protected Object execute(Object param) throws Exception {
        // A missing record is reported as revoked, because checkRevoked deletes revoked sets.
        EditLocksDAO dao = getLocks(vo);
        vo.lookupId = dao.getLookupId();
        vo.userId = dao.getUserId();
        checkRevoked(vo, dao);
        if(equalEntries(vo, dao))
          return Boolean.FALSE;
        // Reading is finished at this point, and beginTransaction starts the write phase; insert
        // runs its own Operation.
        beginTransaction();
        int newId = insert(vo, dao);
        try {
          // The old set is deleted only after the replacement has passed its conflict check, so
          // the old locks stay held while the check runs; if this deletion fails, the replacement
          // is removed instead.
          dao.delete();
          checkpoint();
          vo.id = newId;
        }
        catch(Throwable t) {
          setException(t);
          beginTransaction();
          delete(newId);
        }
        return Boolean.TRUE;
      }

      private EditLocksDAO getLocks(DbEditLocks vo) throws Exception {
        try {
          EditLocksDAO dao = (EditLocksDAO)getObjectById();
          dao.load();
          return dao;
        }
        catch(JDOObjectNotFoundException x) {
          throw new DataEditRevokedException(name(vo.objectId), null, null);
        }
      }

      // A revoked set is deleted, and the caller's vo is emptied and given the revoker's id and
      // time before DataEditRevokedException is thrown, so the caller sees that all its locks are
      // gone.
      private void checkRevoked(DbEditLocks vo, EditLocksDAO dao) throws Exception {
        Date revokedTime = dao.getRevokedTime();
        if(revokedTime == null)
          return;
        int userId = dao.getRevokedUserId();
        dao.delete();
        checkpoint();
        vo.revokedTime = revokedTime;
        vo.revokedUserId = userId;
        vo.entries.clear();
        throw new DataEditRevokedException(name(vo.objectId), name(userId), revokedTime);
      }

      // Only the entry maps are compared, so a change to other fields alone does not cause a
      // replacement.
      private boolean equalEntries(DbEditLocks vo, EditLocksDAO dao) throws Exception {
        DbEditLocks other = new DbEditLocks();
        other.assignFromDAO(dao, this);
        return vo.entries.equals(other.entries);
      }
    }.run(null)).booleanValue();
  }

  /**
   * Looks for an entry of another set on the same object whose lock type is at least the mode the
   * new set requests, skipping the set being replaced; only the first row returned is reported.
   */
  private void checkConflicts(DbEditLocks vo, int oldId, int newId) throws Exception {
    boolean found = false;
    int editLocksId = -1;
    int objectId = -1;
    int lockType = -1;
    // The check runs on its own ContentConnection rather than through pm, and the finally block
    // closes it in every case.
    ContentConnection connection = new ContentConnection();
    try {
      connection.open();
      String query =
        "SELECT A.OBJECTID, A.LOCKTYPE, A.EDITLOCKSID " +
        "FROM PCSEDITLOCKSENTRIES A, PCSEDITLOCKSENTRIES B " +
        "WHERE B.EDITLOCKSID = ? " +
          "AND A.OBJECTID = B.OBJECTID " +
          "AND A.LOCKTYPE >= B.LOCKMODE " +
          "AND A.EDITLOCKSID <> B.EDITLOCKSID " +
          "AND A.EDITLOCKSID <> ? " + // don't conflict with previous edit locks
          "AND (A.LOCKCOMMITTED = 1 OR B.LOCKCOMMITTED = 0)";
      // A committed entry of another set always counts, and an uncommitted one counts only while
      // the new set's entry is uncommitted too. For example, new set 42 replacing 41 and asking
      // mode 2 on object 7 collides with set 30 holding type 2 on object 7, but never with 41.
      PreparedStatement prepared = connection.prepareStatement(query);
      prepared.setInt(1, newId);
      prepared.setInt(2, oldId);
      ResultSet results = prepared.executeQuery();
      if(results.next()) {
        int index = 1;
        objectId = results.getInt(index++);
        lockType = results.getInt(index++);
        editLocksId = results.getInt(index++);
      }
      results.close();
      prepared.close();
    }
    finally {
      connection.close();
    }
    // editLocksId stays -1 unless a row was found.
    if(editLocksId != -1)
      throw new DataLockedException(getConflict(vo, editLocksId, objectId, lockType));
  }

  /**
   * Builds the report carried by DataLockedException: request describes the new set, existing the
   * set holding the conflicting entry. Lookups that fail leave fields unset or null, so the
   * conflict is still reported.
   */
  private DbEditLocksConflict getConflict(final DbEditLocks vo, final int editLocksId, final int objectId, final int lockType) throws Exception {
    RdbmsTransactions.beginTransaction();
    return (DbEditLocksConflict)new Operation() {
      protected Object execute(Object param) throws Exception {
        DbEditLocksConflict conflict = new DbEditLocksConflict();
        DbEditLocksConflict.Details request = conflict.request;
        DbEditLocksConflict.Details existing = conflict.existing;
        // assign request details
        request.locks = vo.copy();
        request.user = EditLocks.name(request.locks.userId);
        request.edited.id = request.locks.objectId;
        request.edited.name = EditLocks.name(request.edited.id);
        request.edited.type = EditLocks.type(request.edited.id);
        request.edited.lock = (DbEditLockType)request.locks.entries.get(new Integer(request.locks.objectId));
        request.locked.id = objectId;
        request.locked.name = EditLocks.name(request.locked.id);
        request.locked.type = EditLocks.type(request.locked.id);
        request.locked.lock = (DbEditLockType)request.locks.entries.get(new Integer(objectId));
        // assign existing details
        try {
          // The conflicting set may already be gone: a missing record is skipped silently and
          // other failures are logged at debug level.
          existing.locks = (DbEditLocks)select(editLocksId);
          existing.user = EditLocks.name(existing.locks.userId);
          existing.edited.id = existing.locks.objectId;
          existing.edited.name = EditLocks.name(existing.edited.id);
          existing.edited.type = EditLocks.type(existing.edited.id);
          existing.edited.lock = (DbEditLockType)existing.locks.entries.get(new Integer(existing.locks.objectId));
        }
        catch(JDOObjectNotFoundException x) {
        }
        catch(Throwable t) {
          log.debug("Failed to get existing edit locks", t);
        }
        // Both sides collided on the same object, so existing.locked repeats request.locked, with
        // the lock type taken from the query row.
        existing.locked.id = request.locked.id;
        existing.locked.name = request.locked.name;
        existing.locked.type = request.locked.type;
        try {
          existing.locked.lock = DbEditLockType.getType(lockType);
        }
        catch(Throwable t) {
          log.debug("Failed to get existing object's lock type", t);
        }
        return conflict;
      }
    }.run(null);
  }

  /**
   * Revokes, in the current user's name, every set holding an entry on objectId, in passes of at
   * most BATCH_SIZE entries, each in its own Operation; entries whose set is gone are deleted
   * instead.
   */
  public void revoke(final int objectId) throws DataException {
    while(new Operation() {
      protected Object execute(Object param) throws Exception {
        Query query = pm.newQuery(EditLocksEntryDAO.class);
        query.declareParameters("int objectId");
        query.setFilter("this.objectId == objectId");
        // execute
        Collection result = (Collection)query.execute(new Integer(objectId));
        Iterator iterator = result.iterator();
        for(int count = 0; count < BATCH_SIZE && iterator.hasNext(); ++count) {
          EditLocksEntryDAO entry = (EditLocksEntryDAO)iterator.next();
          EditLocksDAO locks = entry.getEditLocks();
          if(locks == null) {
            entry.load();
            entry.delete();
          }
          else {
            locks.load();
            locks.revoke(getUserId());
          }
        }
        // TRUE means entries remain beyond this batch, so the while loop runs another pass with a
        // fresh query.
        return iterator.hasNext() ? Boolean.TRUE : Boolean.FALSE;
      }
    }.run(null) == Boolean.TRUE);
  }

  /**
   * Deletes every set in passes of BATCH_SIZE, then deletes in one final pass the entries no
   * longer attached to any set.
   */
  public void deleteAll() throws DataException {
    while(new Operation() {
      protected Object execute(Object param) throws Exception {
        Query query = pm.newQuery(EditLocksDAO.class);
        Collection result = (Collection)query.execute();
        Iterator iterator = result.iterator();
        for(int count = 0; count < BATCH_SIZE && iterator.hasNext(); ++count) {
          EditLocksDAO locks = (EditLocksDAO)iterator.next();
          locks.load();
          locks.delete();
        }
        return iterator.hasNext() ? Boolean.TRUE : Boolean.FALSE;
      }
    }.run(null) == Boolean.TRUE);
    // final cleanup of lock entries left without edit locks
    new Operation() {
      protected Object execute(Object param) throws Exception {
        Query query = pm.newQuery(EditLocksEntryDAO.class);
        query.setFilter("locks == null");
        Collection result = (Collection)query.execute();
        Iterator i = result.iterator();
        while(i.hasNext()) {
          EditLocksEntryDAO entry = (EditLocksEntryDAO)i.next();
          entry.load();
          entry.delete();
        }
        return null;
      }
    }.run(null);
  }

  /**
   * Returns the holder of a committed EDIT entry on objectId, taking the first match when there
   * are several.
   */
  public DbAccountUser selectEditor(final int objectId) throws DataException {
    return (DbAccountUser)new Operation() {
      protected Object execute(Object param) throws Exception {
        Query query = pm.newQuery(EditLocksEntryDAO.class);
        query.declareParameters("int objectId, int lockType");
        query.setFilter("this.objectId == objectId && this.lockType == lockType  && this.committed == true");
        // execute
        Collection result = (Collection)query.execute(new Integer(objectId), new Integer(DbEditLockType.EDIT.getValue()));
        // Having no committed EDIT entry is an error, unlike an unknown holder or a deleted
        // account, which both give null.
        if(result.size() == 0)
          throw new DataItemIdNotFoundException(objectId);
        EditLocksEntryDAO entry = (EditLocksEntryDAO)result.iterator().next();
        int userId = entry.getEditLocks().getUserId();
        if(userId == -1)
          return null;
        try {
          return users.select(userId);
        }
        catch(DataNotFoundException x) {
          return null;
        }
      }
    }.run(null);
  }

  /**
   * -1 marks no item and yields null; a missing item also yields null and other failures are
   * logged, so building a conflict report never fails on a name.
   */
  private static String name(int id) {
    if(id == -1)
      return null;
    try {
      PersistenceManager pm = RdbmsPersistence.getCurrentPersistenceManager();
      DirectoryItemDAO object = DirectoryItemDAO.get(pm, id);
      return Directory.decodeName(object.getName(), object.getType());
    }
    catch(JDOObjectNotFoundException x) {
      return null;
    }
    catch(Throwable t) {
      log.debug("Failed to get the directory item", t);
      return null;
    }
  }

  /**
   * Gives -1 in the same cases where name gives null.
   */
  private static int type(int id) {
    if(id == -1)
      return -1;
    try {
      PersistenceManager pm = RdbmsPersistence.getCurrentPersistenceManager();
      DirectoryItemDAO object = DirectoryItemDAO.get(pm, id);
      return object.getType();
    }
    catch(JDOObjectNotFoundException x) {
      return -1;
    }
    catch(Throwable t) {
      log.debug("Failed to get the directory item", t);
      return -1;
    }
  }

  /**
   * Upper bound on the rows that revoke and deleteAll handle in one Operation.
   */
  private static final int BATCH_SIZE = 20;

  private static final Log log = LogFactory.getLog(EditLocks.class);

  private UniqueIds uniqueIds;

  private AccountUsers users;
}
