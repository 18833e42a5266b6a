package com.lansadex.content.util.collection;

import java.util.ListIterator;

/**
 * Hands every ListIterator call to the wrapped list iterator.
 */
public class ListIteratorDelegate implements ListIterator {

    protected final ListIterator iterator;

    public ListIteratorDelegate(ListIterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }

    public boolean hasPrevious() {
        return iterator.hasPrevious();
    }

    public Object previous() {
        return iterator.previous();
    }

    public int nextIndex() {
        return iterator.nextIndex();
    }

    public int previousIndex() {
        return iterator.previousIndex();
    }

    /**
     * remove, set and add act on the wrapped list iterator directly. As with any ListIterator, set
     * and remove need a preceding next or previous.
     */
    public void remove() {
        iterator.remove();
    }

    public void set(Object o) {
        iterator.set(o);
    }

    public void add(Object o) {
        iterator.add(o);
    }
}
