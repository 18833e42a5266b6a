/*
 * Marker type with no methods, passed to listeners as a change's source.
 */
package com.lansadex.content.util.collection;

public interface UpdateMonitor {
}
