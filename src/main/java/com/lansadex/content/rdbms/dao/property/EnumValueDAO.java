package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAO;

import java.util.HashSet;
import java.util.Set;

/**
 * An enumeration value: the selected EnumEntryDAOs (join table PCSENUMSELECTED).
 */
public class EnumValueDAO extends ContentValueDAO {

    /**
     * Never replaced, only cleared and refilled, so getValue and getSelected hand out this live
     * set.
     */
    private Set selected = new HashSet();

    EnumValueDAO(ContentItemDAO item, ContentPropertyDAO property) {
        super(item, property);
    }

    /**
     * The selected entries (EnumEntryDAO).
     */
    public Object getValue() {
        return selected;
    }

    /**
     * Takes a set of EnumEntryDAO; null selects none.
     */
    public void setValue(Object value) {
        // Passing the held set back must not clear it first, or addAll would copy from an emptied
        // set.
        if (value == selected) {
            return;
        }
        selected.clear();
        if (value != null) {
            // Copies the entries, so later changes to the caller's set are not seen; a non-Set
            // throws ClassCastException.
            selected.addAll((Set) value);
        }
    }

    Set getSelected() { return selected; }
}
