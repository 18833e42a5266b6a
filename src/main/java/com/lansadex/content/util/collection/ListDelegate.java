package com.lansadex.content.util.collection;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * Hands every List call to the wrapped list.
 */
public class ListDelegate extends CollectionDelegate implements List {

    /**
     * The same object as collection, typed as List for the index-based calls.
     */
    protected final List list;

    public ListDelegate(List list) {
        super(list);
        this.list = list;
    }

    public boolean addAll(int index, Collection c) {
        return list.addAll(index, c);
    }

    public Object get(int index) {
        return list.get(index);
    }

    public Object set(int index, Object element) {
        return list.set(index, element);
    }

    public void add(int index, Object element) {
        list.add(index, element);
    }

    public Object remove(int index) {
        return list.remove(index);
    }

    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    public ListIterator listIterator() {
        // List iterators and subList views come from the wrapped list, so changes made through
        // them skip any overrides in a subclass of this delegate.
        return list.listIterator();
    }

    public ListIterator listIterator(int index) {
        return list.listIterator(index);
    }

    public List subList(int fromIndex, int toIndex) {
        return list.subList(fromIndex, toIndex);
    }
}
