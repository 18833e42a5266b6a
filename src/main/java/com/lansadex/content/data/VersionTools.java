/*
 * Gives access to the version an item is bound to, and returns archived-version tools for a given
 * archived version.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface VersionTools extends Siteable {

    public Version getVersion() throws DataException;
    public ArchivedVersionTools getArchivedTools(final ArchivedVersion archivedVersion)
            throws DataException;

}
