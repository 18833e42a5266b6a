package com.lansadex.content.rdbms.dao;

import com.lansadex.content.rdbms.dao.property.ContentPropertyDAO;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A content item (item type 3): its content type and one value per property of the type
 * (PCSVALUES), in the type's property order.
 */
public class ContentItemDAO extends DirectoryContentDAO {

    private ContentTypeDAO contentType;
    private WFItemDAO workflowItem;
    /** The values in order, read on first use (not persistent: see values()). */
    private transient List values;

    public ContentItemDAO(int id) {
        super(id);
    }

    public ContentTypeDAO getContentType() {
        return contentType;
    }

    /**
     * Sets the type of the given id; the directory item's meta version becomes the type's version.
     */
    public void setContentType(int typeId) {
        contentType = ContentTypeDAO.get(getPersistenceManager(), typeId);
        // The item's meta version becomes the type's directory version at the moment the type is
        // set.
        getDirectoryItem().setMetaVersion(contentType.getDirectoryItem().getVersion());
    }

    public WFItemDAO getWorkflowItem() {
        return workflowItem;
    }

    /**
     * The values, brought in line with the type's current properties first: values of removed
     * properties are deleted, properties without a value get a new empty one.
     */
    public Values getValues() {
        ContentTypeDAO.Properties properties = contentType.getProperties();
        // The values need no change when there are as many values as properties and each position
        // holds the value of that property.
        boolean same = values().size() == properties.size();
        for (int i = 0; same && i < values().size(); i++) {
            same = ((ContentValueDAO) values().get(i)).getPropertyId() == properties.getAt(i).getId();
        }
        if (!same) {
            List aligned = new ArrayList();
            for (int i = 0; i < properties.size(); i++) {
                ContentPropertyDAO property = properties.getAt(i);
                ContentValueDAO value = findValue(property.getId());
                // A value whose property changed type is replaced by a new empty one. The old
                // value then falls into removed and is deleted below.
                if (value == null || value.getPropertyType() != property.getType()) {
                    value = ContentValueDAO.newValue(this, property);
                    value.persist(getPersistenceManager());
                }
                value.setPosition(i);
                aligned.add(value);
            }
            // Removed holds the values of deleted properties and the replaced values: everything
            // held that is not in aligned.
            List removed = new ArrayList(values());
            removed.removeAll(aligned);
            // Clearing first leaves the list holding exactly the aligned values, in property
            // order.
            values().clear();
            if (!removed.isEmpty()) {
                // The deletes are written to the database now, before the aligned values go back
                // into the list.
                getPersistenceManager().deletePersistentAll(removed);
                getPersistenceManager().flush();
            }
            values().addAll(aligned);
        }
        return new Values();
    }

    private ContentValueDAO findValue(int propertyId) {
        for (int i = 0; i < values().size(); i++) {
            ContentValueDAO value = (ContentValueDAO) values().get(i);
            if (value.getPropertyId() == propertyId) {
                return value;
            }
        }
        return null;
    }

    /**
     * The values in order. They are read by query rather than kept as a list that DataNucleus
     * manages, which would delete or unlink every value to reorder them.
     */
    private List values() {
        if (values == null) {
            values = new ArrayList();
            PersistenceManager pm = getPersistenceManager();
            // A new item, or one without a persistence manager, has no stored values, so the list
            // stays empty.
            if (pm != null && !isNew()) {
                Query query = pm.newQuery(ContentValueDAO.class, "item == it");
                query.declareParameters("com.lansadex.content.rdbms.dao.ContentItemDAO it");
                query.setOrdering("position ascending");
                // The results are copied into the list before closeAll, which ends the query's
                // result.
                values.addAll((Collection) query.execute(this));
                query.closeAll();
            }
        }
        return values;
    }

    /**
     * The values go with the item.
     */
    public void jdoPreDelete() {
        // The values are deleted before the item's own pre-delete runs.
        getPersistenceManager().deletePersistentAll(values());
        super.jdoPreDelete();
    }

    /**
     * A view over values(). Each call reads the current list, so a Values taken earlier sees later
     * changes.
     */
    public class Values {

        public int size() {
            return values().size();
        }

        public ContentValueDAO getAt(int index) {
            return (ContentValueDAO) values().get(index);
        }
    }
}
