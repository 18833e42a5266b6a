/*
 * Orders directory items by category first, e.g. a folder (0) before a content item (3), then
 * case-insensitively by name within a category.
 */
package com.lansadex.content.app.directory;

import java.util.Comparator;

public class DirectoryComparator implements Comparator {
    public int compare(Object object1, Object object2) {
        DirectoryItem directoryItem1 = (DirectoryItem)object1;
        DirectoryItem directoryItem2 = (DirectoryItem)object2;
        int category1 = directoryItem1.getCategory();
        int category2 = directoryItem2.getCategory();
        if (category1 == category2) {
            return directoryItem1.getName().compareToIgnoreCase(directoryItem2.getName());
        } else {
            // Categories are small, so subtraction cannot overflow.
            return category1 - category2;
        }
    }
}
