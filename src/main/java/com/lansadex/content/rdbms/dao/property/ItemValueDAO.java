package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * An item reference value: the id of the referenced item (PCSVALUES.REFERENCEID), or none.
 */
public class ItemValueDAO extends ContentValueDAO {

    /**
     * Null means no reference.
     */
    private Integer referenceId;

    ItemValueDAO(ContentItemDAO item, ContentPropertyDAO property) {
        super(item, property);
    }

    /**
     * A list of the referenced item id, empty when there is none.
     */
    public Object getValue() {
        // A new list on each call, so changing it leaves the reference as it is.
        List ids = new ArrayList();
        if (referenceId != null) {
            ids.add(referenceId);
        }
        return ids;
    }

    /**
     * Takes a list of at most one item id (Integer); null or an empty list clears the reference.
     */
    public void setValue(Object value) {
        List ids = (List) value;
        // Two or more ids are refused rather than cut to the first.
        if (ids != null && ids.size() > 1) {
            throw new IllegalArgumentException("An item reference holds one item: " + ids);
        }
        // The element must be an Integer or null; another type throws ClassCastException.
        referenceId = ids == null || ids.isEmpty() ? null : (Integer) ids.get(0);
    }

    Integer getReferenceId() { return referenceId; }
}
