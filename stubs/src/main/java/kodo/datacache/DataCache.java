// Stand-in for the JDO implementation's data cache (outside product, not available): DataNucleus'
// level-2 cache.
package kodo.datacache;

import javax.jdo.datastore.DataStoreCache;

public class DataCache
{
    private final DataStoreCache cache;

    public DataCache(DataStoreCache cache)
    {
        this.cache = cache;
    }

    public void clear()
    {
        cache.evictAll();
    }
}
