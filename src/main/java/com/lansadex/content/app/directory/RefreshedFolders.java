/*
 * Queues refreshed folders for a consumer; get blocks while any batch is open or the queue is
 * empty, then hands over the whole list.
 */
package com.lansadex.content.app.directory;

import java.util.LinkedList;
import java.util.List;

/* package */class RefreshedFolders {
	final synchronized void add(Directory directory, String id, List data) {
		folders.add(new RefreshedFolder(directory, id, data));
		notify();
	}

	final synchronized List get() {
		while (batch > 0 || folders.size() == 0) {
			try {
				wait();
			} catch (InterruptedException e) { }
		}
		
		// Swapping in a new list lets producers keep adding while the caller reads the old one.
		LinkedList f = folders;
		folders = new LinkedList();
		return f;
	}

	final synchronized void beginBatch() {
		batch++;
	}

	final synchronized void endBatch() {
		batch--;
		notify();
	}

	private LinkedList folders = new LinkedList();
	private int batch = 0;
}
