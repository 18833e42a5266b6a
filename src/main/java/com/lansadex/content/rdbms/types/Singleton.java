package com.lansadex.content.rdbms.types;

/**
 * The <code>Singleton</code> type is a marker interface that designates
 * RDBMS types that contain no per-request, instance-specific data.
 * 
 * <code>Singleton</code> is not appropriate for all RDBMS type
 * implementations.
 */
public interface Singleton {

}
