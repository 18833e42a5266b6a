// Stand-in for the document repository's iterator over a collection of document ids (outside
// product, not available).
package com.lansadex.dr.util;

import com.lansadex.dr.RepositoryIterator;

import java.util.Collection;
import java.util.Iterator;

public class CollectionIterator implements RepositoryIterator
{
    private final Iterator iterator;

    public CollectionIterator(Collection collection)
    {
        iterator = collection.iterator();
    }

    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    public Object next()
    {
        return iterator.next();
    }

    public void close()
    {
    }
}
