/*
 * A map that holds its values through soft references, so the garbage collector may discard values
 * under memory pressure while their keys stay until scrubbed. Each value is wrapped in a
 * ValueReference that carries its key and is registered with the map's queue. get, put and remove
 * first call scrub, which drains the queue, removes the entries whose current reference was
 * collected, and reports their keys to the optional listener along with mapKey. The entry set is a
 * live view that unwraps values on read and wraps them again on setValue.
 */
package com.lansadex.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoftMap extends AbstractMap {

    /**
     * Key to ValueReference; values are always stored wrapped.
     */
    private final HashMap map = new HashMap();
    private final ReferenceQueue queue = new ReferenceQueue();
    /**
     * Passed unchanged to the listener with each batch of released keys.
     */
    private Object mapKey;
    private Listener listener;

    public SoftMap() {
        this(null, null, null);
    }

    public SoftMap(Map source) {
        this(source, null, null);
    }

    public SoftMap(Listener listener) {
        this(null, null, listener);
    }

    public SoftMap(Object mapKey,  Listener listener) {
        this(null, mapKey,  listener);
    }

    /**
     * putAll goes through put, so every value from source is wrapped.
     */
    protected SoftMap(Map source, Object mapKey, Listener listener) {
        this.mapKey = mapKey;
        this.listener = listener;
        if (source != null) this.putAll(source);
    }

    /**
     * Does not scrub, so entries whose value was collected but not yet scrubbed are still counted.
     */
    public int size() {
        return map.size();
    }

    public Object get(Object key) {
        this.scrub();
        // A collected value reads as null, the same as a missing key.
        return this.accessRef(map.get(key));
    }

    public Object put(Object key, Object value) {
        this.scrub();
        ValueReference reference = this.createRef(key, value);
        Object oldRef = map.put(key, reference);
        // Returns the old value, or null if there was none or it was collected; scrub skips the
        // replaced reference because the map no longer holds it.
        return this.clearRef(oldRef);
    }

    public Object remove(Object key) {
        this.scrub();
        Object oldRef = map.remove(key);
        return this.clearRef(oldRef);
    }
    /**
     * Enqueued references from the dropped entries are ignored later because scrub finds no
     * matching entry.
     */
    public void clear() {
        // release soft references
        map.clear();
    }
    /**
     * Checks only the key without scrubbing, so it can be true while get returns null.
     */
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * Removal works through the iterator; add is inherited from AbstractSet and throws
     * UnsupportedOperationException.
     */
    public Set entrySet() {
        final Set entries = map.entrySet();
        return new AbstractSet() {
            public Iterator iterator() {
                return new Iterator() {
                    private Iterator iterator = entries.iterator();

                    public Object next() {
                        final Entry entry = (Entry) iterator.next();
                        return new Entry() {
                            public Object getValue() {
                                return accessRef(entry.getValue());
                            }
                            public Object setValue(Object value) {
                                Object key = entry.getKey();
                                value = createRef(key, value);
                                Object oldRef = entry.setValue(value);
                                return clearRef(oldRef);
                            }
                            public Object getKey() {
                                return entry.getKey();
                            }
                            // The wrapped entry's value is the ValueReference, not the referent.
                            public boolean equals(Object o) {
                                return entry.equals(o);
                            }
                            public int hashCode() {
                                return entry.hashCode();
                            }
                        };
                    }
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }
                    public void remove() {
                        iterator.remove();
                    }
                };
            }
            public int size()  {
                return entries.size();
            }
        };
    }

    public Object getMapKey() {
        return mapKey;
    }
    public void setMapKey(Object mapKey) {
        this.mapKey = mapKey;
    }

    public Listener getListener() {
        return listener;
    }
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Drains every queued reference in one pass. An entry is removed only when the map still holds
     * that same reference, so a key put again after collection keeps its new value. The listener
     * is called once per scrub, and only when some key was removed.
     */
    public void scrub() {
        ValueReference reference = (ValueReference) queue.poll();
        if (reference == null) return;
        ArrayList releasedKeys = this.listener == null ? null : new ArrayList();
        do {
            Object key = reference.key;
            Reference known = (Reference) map.get(key);
            if (known == reference) {
                map.remove(key);
                if (releasedKeys != null) releasedKeys.add(key);
            }
            reference = (ValueReference) queue.poll();
        } while (reference != null);
        if (this.listener != null && !releasedKeys.isEmpty()) {
            this.listener.softMapItemsReleased(mapKey, releasedKeys);
        }
    }

    final ValueReference createRef(Object key, Object value) {
        return new ValueReference(key, value, queue);
    }

    /**
     * Null stands for a missing entry.
     */
    final Object accessRef(Object reference) {
        return reference == null ? null : ((Reference)reference).get();
    }

    /**
     * Returns the referent, or null, and clears the reference.
     */
    final Object clearRef(Object reference) {
        Object value = null;
        if (reference != null) {
            Reference strongReference = (Reference) reference;
            value = strongReference.get();
            strongReference.clear();
        }
        return value;
    }

    /**
     * Remembers its key so scrub can find the entry after the value is gone. equals and hashCode
     * follow the referent: references to equal values are equal, and a cleared one hashes to 0 and
     * equals only another cleared reference.
     */
    private static class ValueReference extends SoftReference {
        public final Object key;
        public ValueReference(Object key, Object value, ReferenceQueue queue) {
            super(value, queue);
            this.key = key;
        }
        public boolean equals(Object o) {
            if (!(o instanceof Reference)) return false;
            Object v1 = this.get();
            Object v2 = ((Reference)o).get();
            if (v1 == v2) return true;
            if (v1 == null) return false;
            return v1.equals(v2);
        }
        public int hashCode() {
            Object v = this.get();
            return v == null ? 0 : v.hashCode();
        }
    }

    /**
     * Receives the keys that scrub removed, together with the map's mapKey.
     */
    public static interface Listener {
        void softMapItemsReleased(Object mapKey, Collection releasedKeys);
    }
}
