/*
 * Adds a checkout update, taking an id, version and user id, to the version operations.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

public interface RdbmsActiveVersions
    extends RdbmsVersions
{
    public void updateCheckout(int id, int version, int userId)
        throws DataException;
}
