package com.lansadex.content.data;

/**
 * This interface encapsulates a single entry in an access list.
 */
public interface PortalAccessListEntry {

    /**
     * The accessor values are plain ints with no range checks in this interface.
     */
    public int getClassId();
    public int getAccessLevel();
    public int getObjectId();
    
}
