/*
 * Wraps a List so changes made through it report to an UpdateListener, like the collection
 * wrapper, and also covers index-based calls. Boolean methods report only when the wrapped list
 * returns true, and clear reports only when the list was non-empty. The index methods add, remove
 * and set report after every call that returns normally. Iterators, list iterators and subList
 * views are wrapped with the same monitor, listener and argument, so a change through a view
 * reports the outermost list as its source.
 */
package com.lansadex.content.util.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ListMonitor extends ListDelegate implements UpdateMonitor {
    
    private final UpdateMonitor monitor;
    private final UpdateListener listener;
    private final Object        argument;
    
    public ListMonitor(UpdateListener listener,
                       List           list) {
        this(null, listener, null, list);
    }
    
    public ListMonitor(UpdateListener listener,
                       Object         argument,
                       List           list) {
        this(null, listener, argument, list);
    }
    
    public ListMonitor(UpdateMonitor monitor,
                       UpdateListener listener,
                       Object         argument,
                       List           list) {
        super(list);
        // A null monitor means this list is the reported source; subList passes its own monitor
        // down.
        this.monitor = (monitor != null) ? monitor : this;
        this.listener = listener;
        this.argument = argument;
    }
    
    public void add(int index, Object element) {
        // An out-of-range index throws from the wrapped list before the listener runs.
        list.add(index, element);
        listener.updated(monitor, argument);
    }
    
    public boolean add(Object o) {
        if (list.add(o)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean addAll(int index, Collection c) {
        if (list.addAll(index, c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean addAll(Collection c) {
        if (list.addAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public void clear() {
        if (list.size() > 0) {
            list.clear();
            listener.updated(monitor, argument);
        }
    }
    
    public Iterator iterator() {
        return new IteratorMonitor(monitor, listener, argument, list.iterator());
    }
    
    public ListIterator listIterator() {
        return new ListIteratorMonitor(monitor, listener, argument, list.listIterator());
    }
    
    public ListIterator listIterator(int index) {
        // The wrapped list checks the start index; the returned iterator reports add, remove and
        // set.
        return new ListIteratorMonitor(monitor, listener, argument, list.listIterator(index));
    }
    
    public Object remove(int index) {
        Object object = list.remove(index);
        listener.updated(monitor, argument);
        return object;
    }
    
    public boolean remove(Object o) {
        if (list.remove(o)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean removeAll(Collection c) {
        if (list.removeAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public boolean retainAll(Collection c) {
        if (list.retainAll(c)) {
            listener.updated(monitor, argument);
            return true;
        }
        return false;
    }
    
    public Object set(int index, Object element) {
        // Reports even when the new element equals the old one; the old element is returned.
        Object object = list.set(index, element);
        listener.updated(monitor, argument);
        return object;
    }
    
    public List subList(int fromIndex, int toIndex) {
        // The view shares this list's monitor, so a clear on subList(1, 3) of a five-element list
        // sees two elements, reports, and names the parent as the source.
        return new ListMonitor(monitor, listener, argument, list.subList(fromIndex, toIndex));
    }
}
