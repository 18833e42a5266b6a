package com.lansadex.content.rdbms.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The directory item attribute bits (DbDirectoryItem.Attributes) and their names.
 */
public final class DAODirectoryAttributes {

    public static final int READONLY = 0x01, SYSTEM = 0x02, HIDDEN = 0x04, ARCHIVED = 0x08, DELETED = 0x10;

    /**
     * The name at index i is bit 1 << i, so this order must follow the constants. For example,
     * HIDDEN at index 2 is 0x04.
     */
    private static final String[] names = { "READONLY", "SYSTEM", "HIDDEN", "ARCHIVED", "DELETED" };

    public static Collection getNames(int attributes) {
        List list = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            // Bits above DELETED (0x10) are ignored. For example, 0x05 gives READONLY and HIDDEN.
            if ((attributes & (1 << i)) != 0) {
                list.add(names[i]);
            }
        }
        return list;
    }

    /**
     * Unknown names throw IllegalArgumentException.
     */
    public static int getAttributes(Collection attributeNames) {
        // An empty collection gives 0. A repeated name sets the same bit again.
        int attributes = 0;
        for (Iterator it = attributeNames.iterator(); it.hasNext();) {
            String name = (String) it.next();
            int i = names.length - 1;
            // The match is exact and case-sensitive.
            while (i >= 0 && !names[i].equals(name)) {
                i--;
            }
            if (i < 0) {
                throw new IllegalArgumentException("Unknown directory attribute: " + name);
            }
            attributes |= 1 << i;
        }
        return attributes;
    }

    private DAODirectoryAttributes() {
    }
}
