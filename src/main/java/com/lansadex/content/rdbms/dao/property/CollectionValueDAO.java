package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.DAOHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.listener.DeleteCallback;

/**
 * A collection value: the ordered item ids of its CollectionItemDAOs (PCSCOLLECTIONS).
 */
public class CollectionValueDAO extends ContentValueDAO implements DeleteCallback {

    CollectionValueDAO(ContentItemDAO item, ContentPropertyDAO property) {
        super(item, property);
    }

    /**
     * The referenced item ids (Integer), in collection order.
     */
    public Object getValue() {
        // Reads with flush, so members added in this transaction count.
        List ids = new ArrayList();
        for (Iterator it = getItems().iterator(); it.hasNext();) {
            ids.add(Integer.valueOf(((CollectionItemDAO) it.next()).getReferencedId()));
        }
        return ids;
    }

    /**
     * Replaces the members by the given item ids (Integer); null empties the collection.
     */
    public void setValue(Object value) {
        PersistenceManager pm = getPersistenceManager();
        List items = getItems();
        // value must be a List of Integer, or the casts throw ClassCastException.
        List ids = value == null ? new ArrayList() : (List) value;
        // The rows are rewritten in place and the surplus deleted: deleting them all and making them
        // again under the same keys in one transaction failed once the list was shorter (an update
        // of a remade row without its owner).
        for (int i = 0; i < ids.size(); i++) {
            int id = ((Integer) ids.get(i)).intValue();
            // Slot i keeps its row and key. Only the referenced id changes.
            if (i < items.size()) {
                ((CollectionItemDAO) items.get(i)).setReferencedId(id);
            } else {
                // The new row takes index i as its position.
                pm.makePersistent(new CollectionItemDAO(this, i, id));
            }
        }
        // E.g. 5 stored and 3 given: slots 0–2 are rewritten and 3–4 deleted. With 3 stored and 5
        // given, subList(3,3) is empty and nothing is deleted.
        pm.deletePersistentAll(items.subList(Math.min(ids.size(), items.size()), items.size()));
    }

    /**
     * The members go with the value.
     */
    public void jdoPreDelete() {
        // Runs before this value's row is deleted, so the members go first. It skips the flush for
        // the reason getItems gives.
        getPersistenceManager().deletePersistentAll(getItems(false));
    }

    List getItems() {
        return getItems(true);
    }

    /**
     * The members in order; with flush, also those this transaction added and has not written yet
     * (a flush while the value is being deleted would write the owner's list half-removed).
     */
    private List getItems(boolean flush) {
        PersistenceManager pm = getPersistenceManager();
        // With no manager there is nothing to query, so the value reads as empty.
        if (pm == null) {
            return new ArrayList();
        }
        Query query = pm.newQuery(CollectionItemDAO.class, "itemId == item && propertyId == property");
        query.addExtension(DAOHelper.FLUSH_BEFORE_QUERY, String.valueOf(flush));
        query.declareParameters("int item, int property");
        query.setOrdering("position ascending");
        try {
            // Copied before closeAll in finally releases the result.
            return new ArrayList((Collection) query.execute(Integer.valueOf(getItemId()), Integer.valueOf(getPropertyId())));
        }
        finally {
            query.closeAll();
        }
    }
}
