/*
 * Wraps a selection list as a directory item of category 4; its identity and name come from
 * DirectoryItem.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.error.DataException;

public class DirectorySelectionList extends DirectoryItem {
	/* package */ DirectorySelectionList(DirectoryFolder folder, SelectionList sl) throws DataException {
		super(folder, sl);
	}

	public int getCategory() {
		return 4;
	}
}
