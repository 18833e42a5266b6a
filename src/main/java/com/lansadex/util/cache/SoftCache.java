package com.lansadex.util.cache;

import com.lansadex.util.SoftMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * A cache delegating to a SoftMap as an internal item store.
 * Thread-safe. Enabled at start.
 */
public class SoftCache extends AbstractCache
                       implements SoftMap.Listener
{

    /**
     * Create a new instance, enabled at start
     */
    public SoftCache() {
        this(true);
    }

    /**
     * Create a new instance with the specified enabled state
     *
     * @param enable enabled state
     */
    public SoftCache(boolean enable) {
        // The SoftMap made here is kept only inside the cache, which also becomes its listener.
        this(new SoftMap(), enable);
    }

    /**
     * Construct a new instance with the specified SoftMap and enabled state
     *
     * @param smap SoftMap used to store items
     * @param enable enabled state
     * @see com.lansadex.util.SoftMap
     */
    protected SoftCache(SoftMap smap, boolean enable) {
        super(smap, enable);
        // Registers this cache so that items the map releases are also removed from the dependency
        // indexes.
        smap.setListener(this);
    }

	/**
	 * Removes each released key through remove, which also drops its dependency links; this runs
	 * under the cache lock for each key.
	 */
	public void softMapItemsReleased(Object key, Collection itemKeys) {
        for (Iterator i=itemKeys.iterator(); i.hasNext(); )
            remove(i.next());
	}

}
