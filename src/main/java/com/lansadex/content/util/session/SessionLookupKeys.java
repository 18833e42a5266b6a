/*
 * Set view of a session's lookup keys. Every write goes through the manager's addLookupKey or
 * removeLookupKey, which receive this view, while reads lock the session monitor and consult the
 * backing set. Bulk operations are built from single add and remove calls; clear and retainAll
 * first copy the set under the lock and then remove the copied keys outside it.
 */
package com.lansadex.content.util.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class SessionLookupKeys implements Set {
    final AbstractSessionManager manager;
    final AbstractSession session;
    /**
     * Backing set, read here only under session.monitor; this class never writes it directly.
     */
    final Set set = new HashSet();

    SessionLookupKeys(AbstractSession session) {
        this.session = session;
        this.manager = session.manager;
    }

    public boolean add(Object o) {
        return manager.addLookupKey(this, o);
    }

    public boolean addAll(Collection c) {
        // Every element is tried, and the result is true if at least one add changed the set.
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            if (add(i.next())) changed = true;
        }
        return changed;
    }

    public void clear() {
        Collection keys;
        synchronized (session.monitor) {
            // The keys are copied under the lock and removed afterwards, so the manager calls run
            // without holding the monitor and the removal loop does not iterate the set it
            // changes.
            keys = new ArrayList(set);
        }
        removeAll(keys);
    }

    public boolean contains(Object o) {
        synchronized (session.monitor) {
            return set.contains(o);
        }
    }

    public boolean containsAll(Collection c) {
        synchronized (session.monitor) {
            return set.containsAll(c);
        }
    }

    public boolean equals(Object o) {
        synchronized (session.monitor) {
            return set.equals(o);
        }
    }

    public int hashCode() {
        synchronized (session.monitor) {
            return set.hashCode();
        }
    }

    public boolean isEmpty() {
        synchronized (session.monitor) {
            return set.isEmpty();
        }
    }

    /**
     * Each hasNext and next call locks the monitor on its own, so the lock is not held across the
     * whole iteration.
     */
    public Iterator iterator() {
        synchronized (session.monitor) {
            return new Iterator() {
                Iterator iterator = set.iterator();
                // Last key returned by next; remove passes it to the manager together with the
                // underlying iterator.
                Object key;

                public void remove() {
                    manager.removeLookupKey(SessionLookupKeys.this, key, iterator);
                }

                public boolean hasNext() {
                    synchronized (session.monitor) {
                        return iterator.hasNext();
                    }
                }

                public Object next() {
                    synchronized (session.monitor) {
                        return key = iterator.next();
                    }
                }
            };
        }
    }

    public boolean remove(Object o) {
        // Passes null where the iterator's remove passes its underlying iterator.
        return manager.removeLookupKey(this, o, null);
    }

    public boolean removeAll(Collection c) {
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            if (remove(i.next())) changed = true;
        }
        return changed;
    }

    public boolean retainAll(Collection c) {
        Collection keys;
        synchronized (session.monitor) {
            keys = new HashSet(set);
        }
        // The keys to drop are those not in c; for example a set {a, b, c} with c = {b} removes a
        // and c through the manager.
        keys.removeAll(c);
        return removeAll(keys);
    }

    public int size() {
        synchronized (session.monitor) {
            return set.size();
        }
    }

    public Object[] toArray() {
        synchronized (session.monitor) {
            return set.toArray();
        }
    }

    public Object[] toArray(Object[] a) {
        synchronized (session.monitor) {
            return set.toArray(a);
        }
    }

    public String toString() {
        synchronized (session.monitor) {
            return set.toString();
        }
    }
}
