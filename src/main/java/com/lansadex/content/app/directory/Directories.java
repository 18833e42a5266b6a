/*
 * Keeps a synchronized registry of live Directory instances; getAll returns a shallow clone so
 * callers can iterate while others add or remove.
 */
package com.lansadex.content.app.directory;

import java.util.LinkedList;
import java.util.List;

class Directories {
    private LinkedList directories = new LinkedList();

    final synchronized void add(Directory directory) {
        directories.add(directory);
    }

    final synchronized void remove(Directory directory) {
        directories.remove(directory);
    }

    final synchronized List getAll() {
        return (List)directories.clone();
    }
}
