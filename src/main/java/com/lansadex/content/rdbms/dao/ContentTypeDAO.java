package com.lansadex.content.rdbms.dao;

import com.lansadex.content.Names;
import com.lansadex.content.rdbms.dao.property.ContentPropertyDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A content type (item type 2): its ordered properties (PCSPROPERTIES) and its default item.
 */
public class ContentTypeDAO extends DirectoryContentDAO {

    /** The properties in order, read on first use (not persistent: see properties()). */
    private transient List properties;
    private ContentItemDAO defaultItem;

    public ContentTypeDAO(int id) {
        super(id);
    }

    public static ContentTypeDAO get(PersistenceManager pm, int id) {
        // The cast throws ClassCastException when the id belongs to an object that is not a
        // content type.
        return (ContentTypeDAO) DirectoryItemDAO.getObject(pm, new DirectoryContentDAO.Id(id));
    }

    public Properties getProperties() {
        return new Properties();
    }

    public ContentItemDAO getDefaultItem() { return defaultItem; }
    public void setDefaultItem(ContentItemDAO defaultItem) { this.defaultItem = defaultItem; }

    /**
     * The type's properties in order. They are read by query rather than kept as a list that
     * DataNucleus manages, which would delete or unlink every property to reorder them.
     */
    private List properties() {
        if (properties == null) {
            properties = new ArrayList();
            PersistenceManager pm = getPersistenceManager();
            // A new type, or one without a persistence manager, has no stored properties, so the
            // list stays empty.
            if (pm != null && !isNew()) {
                Query query = pm.newQuery(ContentPropertyDAO.class, "contentType == type");
                query.declareParameters("com.lansadex.content.rdbms.dao.ContentTypeDAO type");
                query.setOrdering("position ascending");
                properties.addAll((Collection) query.execute(this));
                query.closeAll();
            }
        }
        return properties;
    }

    /**
     * The properties go with the type.
     */
    public void jdoPreDelete() {
        // The properties are deleted before the type's own pre-delete runs.
        getPersistenceManager().deletePersistentAll(properties());
        super.jdoPreDelete();
    }

    public class Properties {

        public int size() {
            return properties().size();
        }

        public ContentPropertyDAO getAt(int index) {
            return (ContentPropertyDAO) properties().get(index);
        }

        /**
         * The property of the given id, or null.
         */
        public ContentPropertyDAO getProperty(int propertyId) {
            for (int i = 0; i < properties().size(); i++) {
                if (getAt(i).getId() == propertyId) {
                    return getAt(i);
                }
            }
            return null;
        }

        public void deleteProperty(ContentPropertyDAO property) {
            // The property leaves the list in any case. It is deleted only if not already deleted,
            // so a second call does not delete it twice.
            properties().remove(property);
            if (!property.isDeleted()) {
                property.getPersistenceManager().deletePersistent(property);
            }
        }

        /**
         * Makes the given properties the type's properties, in their order, and deletes the
         * properties not among them. Returns the ids of those deleted. Two properties with the
         * same id, name or canonical name throw the matching exception, naming the index of the
         * second.
         */
        public int[] setProperites(List newProperties) {
            // Every duplicate is checked before anything changes, so a throw leaves the type's
            // properties as they were.
            Set ids = new HashSet();
            Map names = new HashMap();
            Map canonicals = new HashMap();
            String typeName = getDirectoryItem().getName();
            for (int i = 0; i < newProperties.size(); i++) {
                ContentPropertyDAO property = (ContentPropertyDAO) newProperties.get(i);
                // The checks run id first, then name, then canonical name. A property repeating
                // both an earlier id and name reports the id. The index is the later of the two
                // clashing entries, so a clash between index 0 and index 2 reports 2.
                if (!ids.add(Integer.valueOf(property.getId()))) {
                    throw new DuplicatePropertyIdException(typeName, property.getId(), i);
                }
                // A non-null result from put means an earlier property had exactly this name. Two
                // null names also clash.
                if (names.put(property.getName(), property) != null) {
                    throw new DuplicatePropertyNameException(typeName, property.getName(), i);
                }
                // Names that differ exactly but give the same Names.translate result clash here.
                if (canonicals.put(Names.translate(property.getName()), property) != null) {
                    throw new DuplicatePropertyCanonicalNameException(typeName, property.getName(), i);
                }
            }
            // The deleted properties are the current ones not in the new list, compared with
            // equals.
            List deleted = new ArrayList(properties());
            deleted.removeAll(newProperties);
            int[] deletedIds = new int[deleted.size()];
            for (int i = 0; i < deletedIds.length; i++) {
                ContentPropertyDAO property = (ContentPropertyDAO) deleted.get(i);
                deletedIds[i] = property.getId();
                // deleteProperty also removes the property from properties(). The loop walks a
                // copy, so that removal does not disturb it.
                deleteProperty(property);
            }
            // Positions are renumbered from 0 in the new list's order. For example, the list [b,
            // a] gives b position 0 and a position 1.
            properties().clear();
            for (int i = 0; i < newProperties.size(); i++) {
                ContentPropertyDAO property = (ContentPropertyDAO) newProperties.get(i);
                // A property taken from elsewhere is moved to this type.
                property.setContentType(ContentTypeDAO.this);
                property.setPosition(i);
                properties().add(property);
            }
            // An empty new list deletes every property and returns all of their ids.
            return deletedIds;
        }

        public Iterator iterator() {
            return new Iterator();
        }

        public class Iterator {
            private int index;

            public boolean hasNext() {
                // size() is read on each call, so a change to the list shows in the iteration.
                return index < size();
            }

            public ContentPropertyDAO next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                return getAt(index++);
            }
        }
    }

    /**
     * Two properties of one type have the same name.
     */
    public static class DuplicatePropertyNameException extends RuntimeException {
        private final String typeName;
        private final String propertyName;
        private final int index;

        public DuplicatePropertyNameException(String typeName, String propertyName, int index) {
            this("Duplicate property name", typeName, propertyName, index);
        }

        /**
         * This constructor gives the canonical-name exception the same message form under a
         * different label.
         */
        DuplicatePropertyNameException(String what, String typeName, String propertyName, int index) {
            super(what + " \"" + propertyName + "\" at index " + index + " of type \"" + typeName + "\"");
            this.typeName = typeName;
            this.propertyName = propertyName;
            this.index = index;
        }

        public String getTypeName() { return typeName; }
        public String getPropertyName() { return propertyName; }
        public int getIndex() { return index; }
    }

    /**
     * Two properties of one type have names of the same canonical form.
     */
    public static class DuplicatePropertyCanonicalNameException extends RuntimeException {
        /**
         * This exception does not extend DuplicatePropertyNameException, so a catch of that type
         * misses it. It wraps one to reuse its message and fields.
         */
        private final DuplicatePropertyNameException names;

        public DuplicatePropertyCanonicalNameException(String typeName, String propertyName, int index) {
            names = new DuplicatePropertyNameException("Duplicate canonical property name", typeName, propertyName, index);
        }

        /**
         * Overridden because the superclass was built without a message.
         */
        public String getMessage() { return names.getMessage(); }
        public String getTypeName() { return names.getTypeName(); }
        public String getPropertyName() { return names.getPropertyName(); }
        public int getIndex() { return names.getIndex(); }
    }

    public static class DuplicatePropertyIdException extends RuntimeException {
        private final String typeName;
        private final int propertyId;
        private final int index;

        public DuplicatePropertyIdException(String typeName, int propertyId, int index) {
            super("Duplicate property id " + propertyId + " at index " + index + " of type \"" + typeName + "\"");
            this.typeName = typeName;
            this.propertyId = propertyId;
            this.index = index;
        }

        public String getTypeName() { return typeName; }
        public int getPropertyId() { return propertyId; }
        public int getIndex() { return index; }
    }
}
