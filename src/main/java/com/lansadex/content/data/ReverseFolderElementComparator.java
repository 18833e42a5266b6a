/*
 * Reverses any folder-element ordering by calling the wrapped comparator with its two arguments
 * swapped.
 */
package com.lansadex.content.data;

public class ReverseFolderElementComparator implements FolderElementComparator {
    private FolderElementComparator slave;

    public ReverseFolderElementComparator(FolderElementComparator slave) {
        this.slave = slave;
    }

    public int compare(Object element1, Object element2) {
        // Swapping the arguments, rather than negating the result, avoids overflow when the
        // wrapped comparator returns Integer.MIN_VALUE.
        return this.slave.compare(element2, element1);
    }
}
