package com.lansadex.content.rdbms.dao;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.types.UniqueIds;

/**
 * A set of edit locks a user holds while editing an object (PCSEDITLOCKS), its entries in
 * PCSEDITLOCKSENTRIES. A set replacing another takes over its lookup id, so the lock holder
 * finds the newest set by the id it first got.
 */
public class EditLocksDAO extends DAOSupport {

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

    /** The lock mode of each lock type: the least lock type held by another set that conflicts. */
    private static final int[] lockModes = { 3, 3, 2, 0 };

    private int id;
    private int lookupId;
    private int lockObjectId = -1;
    private int userId = -1;
    private Date revokedTime;
    private int revokedUserId = -1;

    public EditLocksDAO(int id) {
        this.id = id;
        // A new set is its own lookup id until commit(previous) gives it the id of the set it
        // replaces.
        this.lookupId = id;
    }

    /**
     * The newest set of the given lookup id; none throws JDOObjectNotFoundException.
     */
    public static EditLocksDAO find(PersistenceManager pm, int lookupId) {
        Query query = pm.newQuery(EditLocksDAO.class, "lookupId == lookup");
        query.declareParameters("int lookup");
        // The highest id is taken as the newest set.
        query.setOrdering("id descending");
        try {
            Iterator it = ((Collection) query.execute(Integer.valueOf(lookupId))).iterator();
            if (!it.hasNext()) {
                Object oid = new Id(lookupId);
                // The failed object is the lookup id as an Id, which may not be any set's own id.
                throw new JDOObjectNotFoundException("EditLocksDAO lookup id " + lookupId, (Throwable[]) null, oid);
            }
            return (EditLocksDAO) it.next();
        }
        finally {
            query.closeAll();
        }
    }

    /**
     * The locked object ids (Integer) and their lock types (Integer).
     */
    public Map getEntries() {
        Map entries = new HashMap();
        for (Iterator it = entryList().iterator(); it.hasNext();) {
            EditLocksEntryDAO entry = (EditLocksEntryDAO) it.next();
            // An object id listed twice keeps only one of its lock types, in no set order.
            entries.put(Integer.valueOf(entry.getObjectId()), Integer.valueOf(entry.getLockType()));
        }
        return entries;
    }

    /**
     * Adds uncommitted locks: object ids (Integer) to lock types (Integer). The entries take their
     * ids from the program's unique ids, as the lock sets do.
     */
    public void addEntries(Map entries) throws DataException {
        PersistenceManager pm = getPersistenceManager();
        for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            int lockType = ((Integer) entry.getValue()).intValue();
            // A lock type outside 0 to 3 throws here. The mode comes from lockModes, e.g. type 0
            // gets mode 3 and type 2 gets mode 2.
            pm.makePersistent(new EditLocksEntryDAO(UniqueIds.getInstance().nextId(), this, ((Integer) entry.getKey()).intValue(), lockType, lockModes[lockType]));
        }
    }

    /**
     * Takes over the lookup id of the set this one replaces.
     */
    public void commit(EditLocksDAO previous) {
        // Only the lookup id is taken; the previous set itself is left as it is.
        lookupId = previous.getLookupId();
    }

    /**
     * Commits the locks: from now on they conflict with committed locks of other sets too.
     */
    public void commit() {
        for (Iterator it = entryList().iterator(); it.hasNext();) {
            ((EditLocksEntryDAO) it.next()).setCommitted(true);
        }
    }

    /**
     * Takes the locks away from their holder: the entries go, the set records who revoked it and
     * when.
     */
    public void revoke(int userId) {
        // The set itself stays, so the holder can find who revoked its locks and when.
        getPersistenceManager().deletePersistentAll(entryList());
        revokedTime = new Date();
        revokedUserId = userId;
    }

    public void delete() {
        // The entries refer to this set, so they go before it.
        getPersistenceManager().deletePersistentAll(entryList());
        super.delete();
    }

    private Collection entryList() {
        PersistenceManager pm = getPersistenceManager();
        Query query = pm.newQuery(EditLocksEntryDAO.class, "locks == set");
        // Flushing first lets the query find entries made persistent in this transaction, such as
        // those from addEntries.
        query.addExtension(DAOHelper.FLUSH_BEFORE_QUERY, "true");
        query.declareParameters("EditLocksDAO set");
        try {
            // Copied to a list because closeAll closes the query's result.
            return new java.util.ArrayList((Collection) query.execute(this));
        }
        finally {
            query.closeAll();
        }
    }

    public int getId() { return id; }
    public int getLookupId() { return lookupId; }
    public int getLockObjectId() { return lockObjectId; }
    public void setLockObjectId(int lockObjectId) { this.lockObjectId = lockObjectId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public Date getRevokedTime() { return revokedTime; }
    public int getRevokedUserId() { return revokedUserId; }
}
