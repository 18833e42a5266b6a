package com.lansadex.content.util.collection;

import java.util.Collection;
import java.util.Iterator;

/**
 * Hands every Collection call to the wrapped collection; subclasses override the calls they watch.
 */
public class CollectionDelegate implements Collection {

    /**
     * Held by reference, not copied, so changes made to the wrapped collection directly show
     * through the delegate.
     */
    protected final Collection collection;

    public CollectionDelegate(Collection collection) {
        this.collection = collection;
    }

    public int size() {
        return collection.size();
    }

    public boolean isEmpty() {
        return collection.isEmpty();
    }

    public boolean contains(Object o) {
        return collection.contains(o);
    }

    /**
     * This is the wrapped collection's own iterator, so its remove bypasses any override of remove
     * in a subclass.
     */
    public Iterator iterator() {
        return collection.iterator();
    }

    public Object[] toArray() {
        return collection.toArray();
    }

    public Object[] toArray(Object[] a) {
        return collection.toArray(a);
    }

    public boolean add(Object o) {
        return collection.add(o);
    }

    public boolean remove(Object o) {
        return collection.remove(o);
    }

    public boolean containsAll(Collection c) {
        return collection.containsAll(c);
    }

    /**
     * The bulk calls go straight to the wrapped collection, so subclass overrides of add or remove
     * are not called by addAll, removeAll, retainAll or clear.
     */
    public boolean addAll(Collection c) {
        return collection.addAll(c);
    }

    public boolean removeAll(Collection c) {
        return collection.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        return collection.retainAll(c);
    }

    public void clear() {
        collection.clear();
    }

    public boolean equals(Object o) {
        return collection.equals(o);
    }

    public int hashCode() {
        return collection.hashCode();
    }
}
