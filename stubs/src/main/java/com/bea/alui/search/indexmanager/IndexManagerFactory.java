// Stand-in for the search server client library's index manager factory (outside product, not
// available): no search server runs here, so it makes an in-memory index.
package com.bea.alui.search.indexmanager;

import java.util.Map;

public class IndexManagerFactory
{
    private static IIndexManager indexManager;

    /**
     * Makes the index manager from the "config.search.*" settings.
     */
    public static synchronized void initialize(Map properties)
    {
        indexManager = new LocalIndexManager(properties);
    }

    /**
     * @throws IllegalStateException before initialize
     */
    public static synchronized IIndexManager getIndexManager()
    {
        if (indexManager == null) {
            throw new IllegalStateException("The index manager is not initialized");
        }
        return indexManager;
    }
}
