/*
 * Reports an int size, which may fail with DataException.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface Sizeable {
    int getSize() throws DataException;
}
