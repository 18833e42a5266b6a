/*
 * Immutable record of a directory, a folder id and a data list.
 */
package com.lansadex.content.app.directory;

import java.util.List;

/* package */class RefreshedFolder {
	RefreshedFolder(Directory directory, String id, List data) {
		this.directory = directory;
		this.id = id;
		this.data = data;
	}

	final Directory directory;
	final String id;
	final List data;
}
