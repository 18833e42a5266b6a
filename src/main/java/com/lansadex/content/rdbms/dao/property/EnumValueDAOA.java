package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.EnumEntryDAO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An archived enumeration value: the ids of the selected entries in PCSENUMSELECTEDA.
 */
public class EnumValueDAOA extends ContentValueDAOA {

    private Set selected = new HashSet();

    EnumValueDAOA(ContentItemDAOA item, ContentPropertyDAOA property, Set entries) {
        super(item, property);
        // Keeps only the entry ids, not the entries; every element must be an EnumEntryDAO.
        for (Iterator it = entries.iterator(); it.hasNext();) {
            selected.add(Integer.valueOf(((EnumEntryDAO) it.next()).getId()));
        }
    }

    /**
     * The selected entry ids (Integer), read into a plain set.
     */
    public Object getValue() {
        // A copy, so callers cannot change the archived selection through it.
        return new HashSet(selected);
    }
}
