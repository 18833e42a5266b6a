/*
 * Wraps a Map so changes made through it report to an UpdateListener. put and remove report after
 * every call, clear only when the map held entries, and putAll only when the given map is
 * non-empty. Key, entry and value views come back wrapped with the same monitor, listener and
 * argument, so removals through them also report.
 */
package com.lansadex.content.util.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class MapMonitor extends MapDelegate implements UpdateMonitor {
    
    private final UpdateMonitor monitor;
    private final UpdateListener listener;
    private final Object        argument;
    
    public MapMonitor(UpdateListener listener,
                      Map            map) {
        this(null, listener, null, map);
    }
    
    public MapMonitor(UpdateListener listener,
                      Object         argument,
                      Map            map) {
        this(null, listener, argument, map);
    }
    
    public MapMonitor(UpdateMonitor monitor,
                      UpdateListener listener,
                      Object         argument,
                      Map            map) {
        super(map);
        this.monitor = (monitor != null) ? monitor : this;
        this.listener = listener;
        this.argument = argument;
    }
    
    public void clear() {
        if (map.size() > 0) {
            map.clear();
            listener.updated(monitor, argument);
        }
    }
    
    public Set entrySet() {
        return new SetMonitor(monitor, listener, argument, map.entrySet());
    }
    
    public Set keySet() {
        return new SetMonitor(monitor, listener, argument, map.keySet());
    }
    
    public Object put(Object key, Object value) {
        // Reports even when the key already held this value; the previous value, or null, is
        // returned.
        Object object = map.put(key, value);
        listener.updated(monitor, argument);
        return object;
    }
    
    public void putAll(Map t) {
        // A null t throws NullPointerException here, before the map is touched.
        if (t.size() > 0) {
            map.putAll(t);
            listener.updated(monitor, argument);
        }
    }
    
    public Object remove(Object key) {
        // Reports even when the key was absent and null is returned.
        Object object = map.remove(key);
        listener.updated(monitor, argument);
        return object;
    }
    
    public Collection values() {
        return new CollectionMonitor(monitor, listener, argument, map.values());
    }
}
