package com.lansadex.content.rdbms.dao;

/**
 * The versioning state (DbVersioning.States) of an item. No table keeps it: the schema stores no
 * versioning state, so this DAO only carries it between value objects.
 */
public class VersioningDAO extends DAOSupport {

    /**
     * Starts at -1 and stays there until a caller sets it.
     */
    private int versioningState = -1;

    public int getVersioningState() { return versioningState; }
    public void setVersioningState(int versioningState) { this.versioningState = versioningState; }
}
