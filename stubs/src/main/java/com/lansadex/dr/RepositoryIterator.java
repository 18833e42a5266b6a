// Stand-in for the document repository's iterator of document ids (outside product, not available).
package com.lansadex.dr;

public interface RepositoryIterator
{
    boolean hasNext();

    Object next() throws RepositoryException;

    void close();
}
