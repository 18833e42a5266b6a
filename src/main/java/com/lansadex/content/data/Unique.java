/*
 * Adds an int id and a structured Unique.Id to the UUID of UniversallyUnique, and equalIds
 * compares two objects by id. An Id is Cloneable and exposes a prefix, an int code and a unique
 * string form.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface Unique extends UniversallyUnique {
    int getId() throws DataException;

    Unique.Id getUniqueId() throws DataException;

    boolean equalIds(Unique other) throws DataException;

    public interface Id extends Cloneable {
        String uniqueString() throws DataException;

        String getPrefix() throws DataException;

        int getIdCode() throws DataException;
    }
}
