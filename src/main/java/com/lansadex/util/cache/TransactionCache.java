/*
 * Records cache writes against a delegate and replays them on commit. Pending writes go into a
 * local HashMap-backed cache. The sets keys, updates and deletes remember which keys were touched,
 * updated or deleted, and operations keeps each call in order. Reads prefer the local store and
 * treat touched keys as misses. They also refuse delegate entries that depend on a pending update
 * or delete, so callers see what the delegate will hold after commit. commit replays the
 * operations on the delegate and resets. rollback only resets. begin requires an empty operation
 * list.
 */
package com.lansadex.util.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A cache delegating to another cache, while keeping track of all
 * operations and applying them only on commit. Takes the enabled
 * state of the delegate cache.
 */
public class TransactionCache extends AbstractCache {

    /**
     * Construct a new transaction cache delegating to the given
     * cache.
     *
     * @param cache Delegate cache
     * @throws NullPointerException If cache is null
     */
    public TransactionCache(Cache cache) {
        // The delegate is dereferenced here, so a null cache throws. Its enabled state is copied
        // now and refreshed only by begin.
        super(new HashMap(), cache.isEnabled());
        this.cache = cache;
    }

    /**
     * Return cache to which this transaction cache is delegating.
     */
    public Cache getCache() {
        return cache;
    }



    // Read operations
    // ===============

    public synchronized Object get(Object key) {
        // In-transaction items have precedence
        Object ret = super.get(key);
        if (ret != null) return ret;
        // Short circuits
        if (keys.contains(key)) return null;
        // With no pending updates or deletes, no dependency check is needed, so the delegate
        // answers directly.
        final int usize = updates.size();
        final int dsize = deletes.size();
        final int size  = usize + dsize;
        if (size == 0) return cache.get(key);
        // Delegate only if there's no update/delete
        // to which the extracted item is dependent
        Entry entry = cache.getEntry(key);
        if (entry == null) return null;
        final Set us = entry.getUpdateDependencyKeys();
        // Example: the delegate holds "a" with update dependency {x}, and updated(x) ran in this
        // transaction, so updates={x}. "a" is then reported missing, as it will be after commit.
        if (containsAny(us, updates)) return null;
        final Set ds = entry.getDeleteDependencyKeys();
        // Deletes are checked separately against delete-dependency keys. Keys passed to deleted
        // are also in updates, so they are matched against update dependencies above.
        if (containsAny(ds, deletes)) return null;
        return entry.getValue();
    }

    public synchronized Entry getEntry(Object key) {
        Entry e = super.getEntry(key);
        if (e != null) return e;
        // A key touched in this transaction but absent locally was removed or evicted, so a stale
        // delegate copy must not show.
        if (keys.contains(key)) return null;
        e = cache.getEntry(key);
        if (e == null) return null;
        // Delegate only if there's no update/delete
        // to which the extracted item is dependent
        final Set us = e.getUpdateDependencyKeys();
        if (containsAny(us, updates)) return null;
        final Set ds = e.getDeleteDependencyKeys();
        if (containsAny(ds, deletes)) return null;
        return e;
    }



    // Write operations
    // ================

    public synchronized void put(Object key,
                                 Object value,
                                 Collection uks,
                                 Collection dks)
    {
        super.put(key, value, uks, dks);
        // The key and the operation are recorded even when super.put ignored the write because
        // this cache is disabled. The delegate's own state decides at commit.
        keys.add(key);
        operations.add(new Put(key, value, uks, dks));
    }

    public synchronized void remove(Object key) {
        super.remove(key);
        keys.add(key);
        operations.add(new Remove(key));
    }

    public synchronized void update(Object key,
                                    Object value,
                                    Collection uks,
                                    Collection dks)
    {
        // Dependents evicted here go through this class's remove, so each gets its own Remove
        // operation, recorded before this Update.
        super.update(key, value, uks, dks);
        keys.add(key);
        updates.add(key);
        operations.add(new Update(key, value, uks, dks));
    }

    public synchronized void updated(Object key) {
        super.updated(key);
        keys.add(key);
        updates.add(key);
        operations.add(new Updated(key));
    }

    public synchronized void deleted(Object key) {
        super.deleted(key);
        keys.add(key);
        // A deleted key goes into both sets because the delegate's deleted evicts both update- and
        // delete-dependents.
        updates.add(key);
        deletes.add(key);
        operations.add(new Deleted(key));
    }

    public void clear() {
        // setEnabled(false) in the superclass calls clear, so begin sets enabling to let that call
        // through. Every other caller gets an exception.
        if (enabling) {
            super.clear();
            return;
        }
        throw new UnsupportedOperationException();
    }

    public void setEnabled(boolean enable) {
        // The enabled state changes only through begin, which copies it from the delegate.
        throw new UnsupportedOperationException();
    }



    // Transactional ops
    // =================

    public synchronized void begin() {
        // Operations are emptied only by commit or rollback, so begin fails while recorded work is
        // pending.
        if (operations.size() > 0)
            throw new IllegalStateException("Transaction has already started");
        enabling = true;
        try {
            super.setEnabled(cache.isEnabled());
        } finally {
            // The flag is reset even if clearing throws, so later clear calls are rejected again.
            enabling = false;
        }
    }

    public synchronized void commit() {
        // Holding the delegate's monitor keeps other threads out between replayed operations when
        // the delegate synchronizes on itself, as AbstractCache does. The lock order is this
        // object, then the delegate.
        synchronized (cache) {
            for (Iterator i=operations.iterator(); i.hasNext(); ) {
                Operation op = (Operation)i.next();
                op.execute();
            }
        }
        // If any operation throws, the loop stops before this line and the recorded state remains.
        resetState();
    }

    public synchronized void rollback() {
        resetState();
    }

    private void resetState() {
        // super.clear is called directly to skip this class's guarded clear.
        super.clear();
        keys.clear();
        updates.clear();
        deletes.clear();
        operations.clear();
    }



    // Operation implementations
    // =========================

    private abstract class Operation {

        protected final Object key;

        protected Operation(Object key) {
            this.key = key;
        }

        public abstract void execute();

    }

    private abstract class UpdateOperation extends Operation {

        protected final Object value;
        /**
         * The dependency collections are kept by reference. Changes the caller makes to them
         * before commit are therefore replayed.
         */
        protected final Collection updepKeys;
        protected final Collection deldepKeys;

        public UpdateOperation(Object key,
                               Object value,
                               Collection updepKeys,
                               Collection deldepKeys)
        {
            super(key);
            this.value = value;
            this.updepKeys = updepKeys;
            this.deldepKeys = deldepKeys;
        }
    }

    private class Put extends UpdateOperation {

        public Put(Object key,
                   Object value,
                   Collection updepKeys,
                   Collection deldepKeys)
        {
            super(key, value, updepKeys, deldepKeys);
        }

        public void execute() {
            cache.put(key, value, updepKeys, deldepKeys);
        }
    }

    private class Remove extends Operation {

        public Remove(Object key) {
            super(key);
        }

        public void execute() {
            cache.remove(key);
        }
    }

    private class Update extends UpdateOperation {

        public Update(Object key,
                      Object value,
                      Collection updepKeys,
                      Collection deldepKeys)
        {
            super(key, value, updepKeys, deldepKeys);
        }

        public void execute() {
            cache.update(key, value, updepKeys, deldepKeys);
        }
    }

    private class Updated extends Operation {

        public Updated(Object key) {
            super(key);
        }

        public void execute() {
            cache.updated(key);
        }
    }

    private class Deleted extends Operation {

        public Deleted(Object key) {
            super(key);
        }

        public void execute() {
            cache.deleted(key);
        }
    }



    // Private
    // =======

    private boolean containsAny(Set deps, Set keys) {
        // Null or empty dependencies, or no pending keys, mean no conflict. Example: deps {x,y}
        // and keys {y} returns true on y.
        if (deps == null || deps.isEmpty() || keys.isEmpty()) return false;
        for (Iterator i=keys.iterator(); i.hasNext(); )
            if (deps.contains(i.next())) return true;
        return false;
    }



    // Fields
    // ======

    private final Cache cache;
    /**
     * Every key passed to a write or notification in the current transaction.
     */
    private final Set keys = new HashSet(11);
    /**
     * Keys passed to update, updated or deleted.
     */
    private final Set updates = new HashSet(11);
    private final Set deletes = new HashSet(11);
    /**
     * Operations in call order, replayed in the same order on commit.
     */
    private final List operations = new ArrayList();
    private boolean enabling;

}
