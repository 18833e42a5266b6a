/*
 * Reads and assigns a string UUID; either call may throw DataException.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface UniversallyUnique {
    String getUUID() throws DataException;

    void setUUID(String uuid) throws DataException;
}
