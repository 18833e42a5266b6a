/*
 * Runs a daemon thread that waits for batches of refreshed folders and forwards each batch to
 * every directory, leaving out the folders that directory reported itself.
 */
package com.lansadex.content.app.directory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* package */class FolderRefresher implements Runnable {
	/* package */FolderRefresher(Directories directories, RefreshedFolders refreshedFolders) {
		this.directories = directories;
		this.refreshedFolders = refreshedFolders;
		// The thread starts inside the constructor, so both fields are assigned before it so that
		// run can see them.
		Thread thread = new Thread(this, "Folder Refresher");
		thread.setDaemon(true);	// daemon thread
		thread.start();
	}

	public void run() {
		while (true) {
			try {
				// Blocks until at least one folder is queued and no batch is open.
				List folders = refreshedFolders.get();
				Iterator directoryList = directories.getAll().iterator();
				while (directoryList.hasNext()) {
					Directory directory = (Directory)(directoryList.next());
					// Don't refresh the folders that are owned by the directory that
					// received the refresh.
					ArrayList refreshedFolders = new ArrayList(folders.size());
					Iterator folderList = folders.iterator();
					while (folderList.hasNext()) {
						RefreshedFolder folder = (RefreshedFolder)(folderList.next());
						if (folder.directory == directory) continue;
						refreshedFolders.add(folder);
					}
					// Directories with nothing left to refresh are not called.
					if (refreshedFolders.size() > 0) {
						directory.refreshFolders(refreshedFolders);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/* package */Directories directories;
	/* package */RefreshedFolders refreshedFolders;
}
