package com.lansadex.util.cache;

import com.lansadex.util.FreeMap;

/**
 * A cache delegating to a FreeMap as an internal item store.
 * Thread-safe. Enabled at start.
 */
public class FreeCache extends SoftCache {

    /**
     * Construct a new instance, enabled at start.
     */
    public FreeCache() {
        // Same as the SoftCache setup, but with a FreeMap as the item store.
        this(true);
    }

    /**
     * Construct a new instance with the specified enabled state
     *
     * @param enable initial enabled state
     */
    public FreeCache(boolean enable) {
        super(new FreeMap(), enable);
    }

}
