/*
 * Orders templates by name with String.compareTo, which compares case-sensitively by UTF-16 code
 * units.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public class TemplateComparatorByName implements TemplateComparator {
    public int compare(Object o1, Object o2) {
        Template temp1 = (Template)o1;
        Template temp2 = (Template)o2;
        String name1 = "";
        String name2 = "";

        try {
            name1 = temp1.getName();
            name2 = temp2.getName();
        } catch (DataException e) {
            // If either name cannot be read, the pair counts as equal rather than failing the
            // whole sort.
            return 0;
        }

        return name1.compareTo(name2);
    }
}
