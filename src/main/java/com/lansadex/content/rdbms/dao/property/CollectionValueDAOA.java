package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.DirectoryItemDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An archived collection value: the member item ids in PCSCOLLECTIONSA.
 */
public class CollectionValueDAOA extends ContentValueDAOA {

    private List ids = new ArrayList();

    CollectionValueDAOA(ContentItemDAOA item, ContentPropertyDAOA property, List ids) {
        super(item, property);
        // Copies the ids, so later changes to the caller's list do not reach the archive. A null
        // list throws.
        this.ids.addAll(ids);
    }

    /**
     * The members' active DirectoryItemDAOs in order, null in place of an item that no longer
     * exists.
     */
    public Object getValue() {
        List items = new ArrayList();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            // Each id must be an Integer. Members point at active items, not archived versions.
            items.add(getReference(new DirectoryItemDAO.Id(((Integer) it.next()).intValue())));
        }
        return items;
    }
}
