/*
 * Creates new selection lists through its single factory method, which may throw DataException.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface SelectionListToolbox {
    SelectionList createSelectionList() throws DataException;
}
