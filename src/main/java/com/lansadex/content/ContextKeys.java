/*
 * Shared ContextKey constants for context maps; ContextHelper reads OUTPUT and LOG to find output
 * writers.
 */
package com.lansadex.content;

public final class ContextKeys
{
    public static final ContextKey LOG = new ContextKey("LOG");
    public static final ContextKey OUTPUT = new ContextKey("OUTPUT");
    public static final ContextKey REFERENCED_SYSTEM_DEFINED_ITEMS = new ContextKey("REFERENCED_SYSTEM_DEFINED_ITEMS");
    public static final ContextKey REFERENCED_USER_DEFINED_ITEMS = new ContextKey("REFERENCED_USER_DEFINED_ITEMS");
    public static final ContextKey REFERENCED_PROPERTIES = new ContextKey("REFERENCED_PROPERTIES");
    public static final ContextKey DEFAULT_FAMLIY = new ContextKey("DEFAULT_FAMILY");
    public static final ContextKey REQUEST_IDENTIFIER = new ContextKey("REQUEST_IDENTIFIER");
}
