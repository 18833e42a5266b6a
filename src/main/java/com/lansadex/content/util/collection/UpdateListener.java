/*
 * Callback run after a monitored collection, map or iterator changes.
 */
package com.lansadex.content.util.collection;

public interface UpdateListener {
    
    public void updated(UpdateMonitor monitor, Object argument);
}
