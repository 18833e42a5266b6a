/*
 * Wraps a Set so successful changes made through it report to an UpdateListener with the monitor
 * and argument set at construction. add, remove and the bulk methods report only when the wrapped
 * set reports a change, so adding an element already present gives no report. clear reports only
 * when the set was non-empty. Iterators are wrapped so that removal during iteration reports too.
 */
package com.lansadex.content.util.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class SetMonitor extends SetDelegate implements UpdateMonitor {
    
    /**
     * Reported source; MapMonitor passes its own monitor, so changes through its views name the
     * map.
     */
    private final UpdateMonitor monitor;
    private final UpdateListener listener;
    private final Object        argument;
    
    public SetMonitor(UpdateListener listener,
                      Set            set) {
        this(null, listener, null, set);
    }
    
    public SetMonitor(UpdateListener listener,
                      Object         argument,
                      Set            set) {
        this(null, listener, argument, set);
    }
    
    public SetMonitor(UpdateMonitor monitor,
                      UpdateListener listener,
                      Object         argument,
                      Set            set) {
        super(set);
        // Null falls back to this set as the source.
        this.monitor = (monitor != null) ? monitor : this;
        this.listener = listener;
        this.argument = argument;
    }
    
    public boolean add(Object o) {
        if (set.add(o)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean addAll(Collection c) {
        if (set.addAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public void clear() {
        // An empty set is left alone and nothing is reported.
        if (set.size() > 0) {
            set.clear();
            listener.updated(monitor, argument);
        }
    }
    
    public Iterator iterator() {
        return new IteratorMonitor(monitor, listener, argument, set.iterator());
    }
    
    public boolean remove(Object o) {
        if (set.remove(o)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean removeAll(Collection c) {
        if (set.removeAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean retainAll(Collection c) {
        if (set.retainAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
}
