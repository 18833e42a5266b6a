/*
 * Orders Nameable objects by their lower-cased names, so that names differing only in letter case
 * sort as equal.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Comparator;

public class NameableComparator implements Comparator {
    public int compare(Object ob1, Object ob2) {
        Nameable nameable1 = (Nameable) ob1;
        Nameable nameable2 = (Nameable) ob2;

        String name1 = "";
        String name2 = "";
        try {
            name1 = nameable1.getName().toLowerCase();
            name2 = nameable2.getName().toLowerCase();
        } catch (DataException de) {
            return 0;
        }
        
        return name1.compareTo(name2);
    }
}
