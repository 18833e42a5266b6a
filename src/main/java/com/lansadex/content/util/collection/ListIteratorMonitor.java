/*
 * Wraps a ListIterator so that add, remove and set, the three methods overridden here, each report
 * to the listener once the wrapped iterator has made the change.
 */
package com.lansadex.content.util.collection;

import java.util.ListIterator;

public class ListIteratorMonitor extends ListIteratorDelegate {
    
    private final UpdateMonitor monitor;
    private final UpdateListener listener;
    private final Object        argument;
    
    public ListIteratorMonitor(UpdateMonitor monitor,
                               UpdateListener listener,
                               Object         argument,
                               ListIterator   iterator) {
        super(iterator);
        this.monitor = monitor;
        this.listener = listener;
        this.argument = argument;
    }
    
    public void add(Object o) {
        // Every call reports, even a set with an equal element, since these ListIterator methods
        // return nothing to test.
        iterator.add(o);
        listener.updated(monitor, argument);
    }
    
    public void remove() {
        iterator.remove();
        listener.updated(monitor, argument);
    }
    
    public void set(Object o) {
        iterator.set(o);
        listener.updated(monitor, argument);
    }
}
