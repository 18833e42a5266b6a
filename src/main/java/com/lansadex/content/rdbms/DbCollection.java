package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.DirectoryItemDAO;
import com.lansadex.content.rdbms.dao.property.CollectionValueDAO;
import com.lansadex.content.rdbms.dao.property.CollectionValueDAOA;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Holds a list of DbItemRef entries and maps them to and from a plain list of Integer ids in the
 * DAO.
 */
public class DbCollection extends DbObject {
    // This object is a wee bit of a special case!  It is treated just like a
    // value for DbProperty's, but it isn't.  It is an aggregator for
    // DbItemRef's, which are treated just like value objects, but, again,
    // aren't.
    // -------------------------------------------------------------------------
    public DbCollection() {
        // Starts with an empty mutable list, so items is never null after this constructor.
        this(new ArrayList());
    }

    /**
     * The given list is kept as is, not copied; it may be null.
     */
    public DbCollection(final List items) {
        this.items = items;
    }

    // DbObject required implementation
    // -------------------------------------------------------------------------
    public void assignToDAO(final Object dao, final DAOContext context) throws Exception {
        // A null items list is written as an empty id list, not as null.
        final CollectionValueDAO collection = (CollectionValueDAO)dao;
        final List ids = new ArrayList();
        if (items != null) {
            for (Iterator i = items.iterator(); i.hasNext();) {
                // Every element must be a DbItemRef, or the cast throws ClassCastException.
                final DbItemRef ref = (DbItemRef)i.next();
                ids.add(new Integer(ref.itemId));   
            }
        }
        collection.setValue(ids);
    }

    public void assignFromDAO(final Object dao, final DAOContext context) throws Exception {
        final CollectionValueDAO collection = (CollectionValueDAO)dao;
        // Unlike assignToDAO, there is no null check here, so a null value throws
        // NullPointerException.
        final List ids = (List)collection.getValue();
        // Replaces the list instead of clearing it, so a list passed to the constructor is left
        // unchanged.
        items = new ArrayList();
        for (Iterator i = ids.iterator(); i.hasNext();) {
            final Integer id = (Integer)i.next();
            items.add(new DbItemRef(id.intValue()));
        }        
    }

    public void assignFromDAOA(final Object dao, final DAOContext context) throws Exception {
        final CollectionValueDAOA valueDAO = (CollectionValueDAOA)dao;
        final Collection itemDAOSet = (Collection)valueDAO.getValue();
        items = new ArrayList();
        // A null value from the archive DAO gives an empty collection.
        if (itemDAOSet != null) {
            for (Iterator it = itemDAOSet.iterator(); it.hasNext();) {
               final DirectoryItemDAO itemDAO = (DirectoryItemDAO) it.next();

               // skip missing and deleted items
               if ( itemDAO ==  null || itemDAO.isMarkedDeleted() )
                       continue;
                final DbItemRef item = new DbItemRef(itemDAO.getId());
                items.add(item);
            }
        }
    }

    public boolean equals(final Object obj) {
        // NOTE: Remember this is a Collection of collection items, so we
        // call eachother's equals...
        if (!( obj instanceof DbCollection)) {
            return false;
        }
        final DbCollection other = (DbCollection)obj;
        // Equal only if both lists are null; one null and one not counts as unequal.
        if ((items == null) || (other.items == null)) {
            return items == other.items;
        }
        // Uses List.equals, which compares in order through each element's equals.
        return items.equals(other.items);
    }

    // public members - api call related (must be kept in sync with dao object - see assignToDAO)
    // -------------------------------------------------------------------------
    public List items;

    /**
     * index is the position of this value in the owning property, used only in error messages.
     */
    public void validate(final DbContentItem contentItem, final int index) throws IllegalArgumentException {
        // collection items should be non-null
        if (items == null) {
            throw new IllegalArgumentException("collection items is null: " +
                    "index=" + index + ", contentItem=" + contentItem);
        }

        // each refernence MUST be valid
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);

            // MUST be non-null
            if (obj == null) {
                throw new IllegalArgumentException("collection item ref is null: " +
                        "collectionIndex=" + i + ", valuesIndex=" + index + ", contentItem=" + contentItem);
            }

            // validate the item...
            if (!(obj instanceof DbItemRef)) {
                throw new IllegalArgumentException("collection item ref is not DbItemRef: " +
                        "collectionIndex=" + i + ", valuesIndex=" + index + ", contentItem=" + contentItem);
            }

            final DbItemRef ref = (DbItemRef)obj;
            // Each reference does its own checks and gets both positions for its error messages.
            ref.validate(contentItem, index, i);
        }
    }
}
