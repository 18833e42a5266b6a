package com.lansadex.content.util.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Hands every Map call to the wrapped map; subclasses override the calls they watch.
 */
public class MapDelegate implements Map {

    protected final Map map;

    public MapDelegate(Map map) {
        this.map = map;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    /**
     * Goes straight to the wrapped map, so a subclass that overrides put does not see these
     * entries.
     */
    public void putAll(Map t) {
        map.putAll(t);
    }

    public void clear() {
        map.clear();
    }

    /**
     * The key set, values and entry set are views of the wrapped map. Removing through them
     * changes the map without passing through remove here.
     */
    public Set keySet() {
        return map.keySet();
    }

    public Collection values() {
        return map.values();
    }

    public Set entrySet() {
        return map.entrySet();
    }

    public boolean equals(Object o) {
        return map.equals(o);
    }

    public int hashCode() {
        return map.hashCode();
    }
}
