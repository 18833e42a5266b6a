/*
 * A directory folder that only this package can build; it hands its header, folder and root to
 * DirectoryFolder.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataException;

public class DirectoryRoot extends DirectoryFolder {
	/* package */ DirectoryRoot(DirectoryHeader owner, Folder folder, DirectoryRoot root)
																							throws DataException {
		super(owner, folder, root);
	}
}
