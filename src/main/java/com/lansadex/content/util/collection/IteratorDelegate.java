package com.lansadex.content.util.collection;

import java.util.Iterator;

/**
 * Hands every Iterator call to the wrapped iterator.
 */
public class IteratorDelegate implements Iterator {

    protected final Iterator iterator;

    public IteratorDelegate(Iterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }

    public void remove() {
        // Goes straight to the wrapped iterator, which decides whether removal is supported.
        iterator.remove();
    }
}
