package com.lansadex.content.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Names for the contiguous int codes 0..n-1 of an enumeration, the code being the name's index.
 */
public class EnumNames {

    private final String[] names;
    private final Map values = new HashMap();

    public EnumNames(String[] names) {
        // Copied, so later changes to the caller's array leave the codes as they are.
        this.names = names.clone();
        // A name given twice maps to its last index; getName still gives each code its own entry.
        for (int i = 0; i < names.length; i++) {
            values.put(names[i], Integer.valueOf(i));
        }
    }

    /**
     * Gives null for a code outside 0..n-1.
     */
    public String getName(int value) {
        return (value >= 0 && value < names.length) ? names[value] : null;
    }

    /**
     * Gives -1 for an unknown name.
     */
    public int getValue(String name) {
        Integer value = (Integer)values.get(name);
        return (value != null) ? value.intValue() : -1;
    }
}
