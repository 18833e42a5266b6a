/*
 * Adds a lookup of the latest archived version for a content id to the archived content
 * operations.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

public interface RdbmsArchivedVersions
    extends RdbmsArchivedContent
{
    public DbArchivedVersion selectLatestArchivedVersion(int contentId)
        throws DataException;
}
