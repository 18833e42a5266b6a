package com.lansadex.util.cache;

import java.util.Collection;
import java.util.Set;

/**
 * Key-value cache where items can be evicted by notifications about other keys they depend on.
 */
public interface Cache {

    /**
     * Returns an item from the cache.
     *
     * @param key Key used to retrieve the item
     * @return The retrieved item, or null if miss or cache is disabled
     */
    Object get(Object key);

    /**
     * Return a cache entry for the given key, or null if
     * there's no such an entry in the cache. Cache entry consists of
     * a key, a value, and two sets of keys that indicate
     * items on which this item depends.
     * @param key
     */
    Entry getEntry(Object key);

    /**
     * Puts an item in the cache, stomping previous mappings for
     * the given key.
     *
     * @param key Key used to store the item
     * @param value Item to be cached
     */
    void put(Object key, Object value);

    /**
     * Puts an item in the cache, stomping previous mappings for
     * the given key.
     *
     * @param key Key used to store the item
     * @param value Item to be cached
     * @param depKeys Update-dependency keys to be associated with
     * with this item
     */
    void put(Object key, Object value, Collection depKeys);

    /**
     * Puts an item in the cache, stomping the previous mapping
     * for the given key. The new item's dependency keys
     * completely override the previous ones.
     *
     * @param key Key used to store the item.
     * @param value Item to be cached.
     * @param updepKeys Update-dependency keys to associate with this
     * item.
     * @param deldepKeys Delete-dependency keys to associate with this
     * item. Every time the item with any of these keys is deleted
     * the item depending on them is removed from the cache.
     */
    void put(Object key,
             Object value,
             Collection updepKeys,
             Collection deldepKeys);

    /**
     * Removes an item from the cache. Its dependencies are
     * removed with it.
     *
     * @param key Key used to remove the item
     */
    void remove(Object key);

    /**
     * Updates an item in the cache.
     *
     * @param key Key used to store the item
     * @param value Item to be cached
     */
    void update(Object key, Object value);

    /**
     * Updates an item in the cache. The new item's dependency
     * keys completely override the previous ones.
     *
     * @param key Key used to store the item.
     * @param value Item to be cached.
     * @param keys Update-dependency keys to associate with this
     * item.
     */
    void update(Object key, Object value, Collection keys);

    /**
     * Updates an item in the cache. The new item's dependency
     * keys completely override the previous ones.
     *
     * @param key Key used to store the item.
     * @param value Item to be cached.
     * @param updepKeys Update-dependency keys to associate with this
     * item.
     * @param deldepKeys Delete-dependency keys to associate with this
     * item.
     */
    void update(Object key,
                Object value,
                Collection updepKeys,
                Collection deldepKeys);

    /**
     * Notifies the cache that an item has been updated. For each
     * registered update-dependency item of the key that has been
     * updated, this forces its removal from cache.
     *
     * @param key Key that has been updated. As stated above, this
     * is a dependency key key of items that have been registered
     * at their addition as dependent on this key.
     */
    void updated(Object key);

    /**
     * Notifies the cache that an item has been deleted. For each
     * registered update- or delete-dependency item of the key that has been
     * deleted, this forces its removal from cache.
     *
     * @param key Key that has been deleted. As stated above, this
     * is a dependency key key of items that have been registered
     * at their addition as dependent on this key.
     */
    void deleted(Object key);

    /**
     * Removes all items from the cache.
     */
    void clear();

    /**
     * Tests whether caching is enabled
     */
    boolean isEnabled();

    /**
     * Enables/disables caching. When caching isn't enabled
     * calls to cache update operations have no effect and
     * get operation always return immediately with a cache
     * miss. In addition, cache is cleared when disabled.
     */
    void setEnabled(boolean enable);

    /**
     * Snapshot of a key and value with the dependency keys recorded when it was stored.
     */
    interface Entry {
        Object getKey();
        Object getValue();
        Set getUpdateDependencyKeys();
        Set getDeleteDependencyKeys();
    }

}
