// Stand-in for the JDO implementation's cache manager (outside product, not available): DataNucleus'
// query-results cache and its one level-2 cache, named "default".
package kodo.datacache;

import org.datanucleus.api.jdo.JDOPersistenceManagerFactory;

public class DataCacheManager
{
    private static final String DEFAULT = "default";

    private final JDOPersistenceManagerFactory factory;

    public DataCacheManager(JDOPersistenceManagerFactory factory)
    {
        this.factory = factory;
    }

    public QueryCache getQueryCache()
    {
        return new QueryCache(factory.getQueryCache());
    }

    public String[] getDataCacheNames()
    {
        return new String[] { DEFAULT };
    }

    /**
     * Returns the cache of the name, or null when there is none.
     */
    public DataCache getDataCache(String name)
    {
        return DEFAULT.equals(name) ? new DataCache(factory.getDataStoreCache()) : null;
    }
}
