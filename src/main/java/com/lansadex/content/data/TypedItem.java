/*
 * Anything that reports its DataType; StructuredValue builds on this.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface TypedItem {
    DataType getType() throws DataException;
}
