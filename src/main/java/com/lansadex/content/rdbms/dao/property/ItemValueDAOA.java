package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.DirectoryItemDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * An archived item reference value.
 */
public class ItemValueDAOA extends ContentValueDAOA {

    private Integer referenceId;

    ItemValueDAOA(ContentItemDAOA item, ContentPropertyDAOA property, Integer referenceId) {
        super(item, property);
        // Null archives the absence of a reference.
        this.referenceId = referenceId;
    }

    /**
     * A list holding the referenced item's active DirectoryItemDAO, or null in its place when the
     * item no longer exists; empty when there is no reference.
     */
    public Object getValue() {
        List items = new ArrayList();
        if (referenceId != null) {
            // Resolved on each read rather than when archived, so the result follows the item's
            // current state and the list keeps size 1.
            items.add(getReference(new DirectoryItemDAO.Id(referenceId.intValue())));
        }
        return items;
    }
}
