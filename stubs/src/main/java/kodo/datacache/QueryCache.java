// Stand-in for the JDO implementation's query cache (outside product, not available): DataNucleus'
// query-results cache.
package kodo.datacache;

import org.datanucleus.api.jdo.JDOQueryCache;

public class QueryCache
{
    private final JDOQueryCache cache;

    public QueryCache(JDOQueryCache cache)
    {
        this.cache = cache;
    }

    public void clear()
    {
        cache.evictAll();
    }
}
