package com.lansadex.content.data;

import java.util.Locale;

/**
 * This interface encapsulates a single entry in a list of portal properties.
 */
public interface PortalPropertyEntry {
	
    /**
     * Its type, id, property name and locale together describe one property entry.
     */
    public int getType();
    public int getObjectId();
    public String getPropertyName();
    public Locale getLocale();
}
