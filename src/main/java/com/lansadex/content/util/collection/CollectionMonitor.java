/*
 * Wraps a Collection so each successful change made through it reports to an UpdateListener.
 * Mutating calls go to the wrapped collection first. The listener gets the monitor and the
 * argument given at construction only when that call reports a change, or, for clear, only when
 * the collection was non-empty. Iterators are wrapped in IteratorMonitor with the same three
 * values, so removals during iteration report too.
 */
package com.lansadex.content.util.collection;

import java.util.Collection;
import java.util.Iterator;

public class CollectionMonitor extends CollectionDelegate implements UpdateMonitor {
    
    /**
     * Source passed to the listener; nested wrappers share it, so every report names the outermost
     * monitor.
     */
    private final UpdateMonitor monitor;
    private final UpdateListener listener;
    private final Object        argument;
    
    public CollectionMonitor(UpdateListener listener,
                             Collection     collection) {
        this(null, listener, null, collection);
    }
    
    public CollectionMonitor(UpdateListener listener,
                             Object         argument,
                             Collection     collection) {
        this(null, listener, argument, collection);
    }
    
    public CollectionMonitor(UpdateMonitor monitor,
                             UpdateListener listener,
                             Object         argument,
                             Collection     collection) {
        super(collection);
        // A null monitor means this wrapper reports itself as the source.
        this.monitor = (monitor != null) ? monitor : this;
        this.listener = listener;
        this.argument = argument;
    }
    
    public boolean add(Object o) {
        if (collection.add(o)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean addAll(Collection c) {
        if (collection.addAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public void clear() {
        // Skips the listener when there is nothing to clear, so an empty collection gives no
        // report.
        if (collection.size() > 0) {
            collection.clear();
            listener.updated(monitor, argument);
        }
    }
    
    public Iterator iterator() {
        return new IteratorMonitor(monitor, listener, argument, collection.iterator());
    }
    
    public boolean remove(Object o) {
        if (collection.remove(o)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean removeAll(Collection c) {
        if (collection.removeAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean retainAll(Collection c) {
        if (collection.retainAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
}
