/*
 * Reports whether versioning is switched on for an object.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface Versioning {

    public boolean isVersioningEnabled() throws DataException;

}
