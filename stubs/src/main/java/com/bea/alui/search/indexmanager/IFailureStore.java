// Stand-in for the search server client library's store of failed entries (outside product, not
// available), implemented by the application.
package com.bea.alui.search.indexmanager;

import java.util.List;

public interface IFailureStore
{
    void recordFailedEntry(IIndexManagerEntry entry);

    /**
     * Returns the failed entries, which are then no longer in the store.
     */
    List getFailedEntries();

    int getNumFailedEntries();
}
