/*
 * Keeps cached items in the map given to the constructor, plus four MapOfSets indexes linking each
 * item key to its update- and delete-dependency keys and each dependency key back to the items
 * that declared it. put and update drop the old entry and its dependency links before storing the
 * new ones. update, updated and deleted then evict whole groups of dependent items through the
 * reverse indexes. Public operations synchronize on the instance, and the private helpers run
 * inside those locks. While disabled, put and update store nothing, and disabling clears
 * everything.
 */
package com.lansadex.util.cache;

import com.lansadex.util.MapOfSets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AbstractCache implements Cache {

    /**
     * Create a new instance with the specified item map, enabled at start
     *
     * @param items Map used to store items
     */
    public AbstractCache(Map items) {
        this(items, true);
    }

    /**
     * Create a new instance with the specified item map and enabled state
     *
     * @param items Map used to store items
     * @param  enabled enabled state
     */
    public AbstractCache(Map items, boolean enabled) {
        // The supplied map is kept by reference and becomes the store, so whoever passed it shares
        // it with this cache.
        this.items = items;
        this.enabled = enabled;
    }

    public synchronized Object get(Object key) {
        return items.get(key);
    }

    public synchronized Entry getEntry(Object key) {
        final Object k = key;
        final Object v = items.get(key);
        if (v == null) return null;
        // Both dependency sets are read while the lock is held, but the Entry keeps them after the
        // method returns.
        final Set depsU = itemUpdeps.getSet(key);
        final Set depsD = itemDeldeps.getSet(key);
        return new Entry() {

            public Object getKey()   { return k; }
            public Object getValue() { return v; }

            // Dependency key sets are returned as is, not copied
            public Set getUpdateDependencyKeys() { return depsU; }
            public Set getDeleteDependencyKeys() { return depsD; }

        };
    }

    public void put(Object key, Object value) {
        put(key, value, null, null);
    }

    public void put(Object key, Object value, Collection depKeys) {
        put(key, value, depKeys, null);
    }

    public synchronized void put(Object key,
                                 Object value,
                                 Collection deoKeysU,
                                 Collection deoKeysD)
    {
        // A disabled cache ignores the call completely, so an existing entry for the key stays
        // where it is.
        if (!enabled) return;
        // Removing first makes the new dependency keys replace the old ones. Otherwise a key from
        // an earlier put would still evict this item.
        removeItem(key);
        putItem(key, value, deoKeysU, deoKeysD);
    }

    public synchronized void remove(Object key) {
        removeItem(key);
    }

    public void update(Object key, Object value) {
        update(key, value, null, null);
    }

    public void update(Object key, Object value, Collection depKeys) {
        update(key, value, depKeys, null);
    }

    public synchronized void update(Object key,
                                    Object value,
                                    Collection depKeysU,
                                    Collection depKeysD)
    {
        if (!enabled) return;
        removeItem(key);
        // Besides replacing its own entry, an update evicts every item that listed this key as an
        // update dependency. Delete-dependents are left alone.
        removeDepItems(key, updepItems);
        putItem(key, value, depKeysU, depKeysD);
    }

    public synchronized void updated(Object depKey) {
        removeItem(depKey);
        removeDepItems(depKey, updepItems);
    }

    public synchronized void deleted(Object depKey) {
        removeItem(depKey);
        removeDepItems(depKey, updepItems);
        removeDepItems(depKey, deldepItems);
    }

    public synchronized void clear() {
        // All five structures are cleared together so the indexes never point at items that are
        // gone.
        items.clear();
        itemUpdeps.clear();
        updepItems.clear();
        itemDeldeps.clear();
        deldepItems.clear();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enable) {
        this.enabled = enable;
        // Clearing on disable means re-enabling starts from an empty cache.
        if (!enable) clear();
    }

    /**
     * Return the internal item map
     */
    protected Map getMap() {
        return items;
    }



    // Private
    // =======

    private void putItem(Object k, Object v, Collection uks, Collection dks) {
        items.put(k, v);
    	putDeps(k, uks, itemUpdeps, updepItems);
    	putDeps(k, dks, itemDeldeps, deldepItems);
    }

    private void putDeps(Object key, Collection deps,
                         MapOfSets m1, MapOfSets m2)
    {
        // A null or empty collection records no dependencies at all. m1 is the
        // item-to-dependencies index and m2 is the reverse one.
        if (deps == null || deps.isEmpty()) return;
        m1.addAll(key, deps);
        for (Iterator i=deps.iterator(); i.hasNext(); ) {
            m2.add(i.next(), key);
        }
    }

    private void removeItem(Object key) {
        items.remove(key);
        removeDeps(key, itemUpdeps, updepItems);
        removeDeps(key, itemDeldeps, deldepItems);
    }

    private void removeDeps(Object ik, MapOfSets m1, MapOfSets m2) {
        // The forward set that is removed also tells which reverse links to drop. For example,
        // a->{x} removes a from x's set.
        Set deps = m1.removeSet(ik);
        if (deps == null) return;
        for (Iterator i=deps.iterator(); i.hasNext(); )
        {
            m2.remove(i.next(), ik);
        }
    }

    private void removeDepItems(Object depKey, MapOfSets map) {
        Set itemKeys = map.removeSet(depKey);
        if (itemKeys == null) return;
        for (Iterator i=itemKeys.iterator(); i.hasNext(); )
            remove(i.next());
    }



    // Fields
    // ======

    private final MapOfSets itemUpdeps = new MapOfSets(true);
    private final MapOfSets updepItems = new MapOfSets(true);
    private final MapOfSets itemDeldeps = new MapOfSets(true);
    private final MapOfSets deldepItems = new MapOfSets(true);
    /**
     * This map is exposed to subclasses through getMap.
     */
    private final Map items;
    private boolean enabled;

}
