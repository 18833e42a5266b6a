package com.lansadex.util.cache;

import java.util.HashMap;

/**
 * A cache storing its items in a standard java.util.HashMap.
 * Provides for thread-safe item access. Enabled at start.
 */
public class StrongCache extends AbstractCache {

    /**
     * Construct a new instance, enabled at start
     */
    public StrongCache() {
        this(true);
    }

    /**
     * Items are held strongly until they are removed, the cache is cleared or disabled.
     */
    public StrongCache(boolean enable) {
        super(new HashMap(), enable);
    }

}
