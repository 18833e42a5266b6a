package com.lansadex.content.rdbms.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * An enumeration (item type 8) and its ordered entries (PCSENUMENTRIES).
 */
public class EnumDAO extends DirectoryContentDAO {

    /** The entries in order, read on first use (not persistent: see entries()). */
    private transient List entries;

    public EnumDAO(int id) {
        super(id);
    }

    public static EnumDAO get(PersistenceManager pm, int id) {
        return (EnumDAO) DirectoryItemDAO.getObject(pm, new DirectoryContentDAO.Id(id));
    }

    /**
     * Each call gives a new view. Its methods read entries() on every call, so they see changes
     * made through any other view.
     */
    public Entry getEntries() {
        return new Entry();
    }

    /**
     * The entries in order. They are read by query rather than kept as a list that DataNucleus
     * manages, which would delete or unlink every entry to reorder them.
     */
    private List entries() {
        // Read once and kept. A new enumeration, or one with no persistence manager, starts with
        // an empty list instead of querying.
        if (entries == null) {
            entries = new ArrayList();
            PersistenceManager pm = getPersistenceManager();
            if (pm != null && !isNew()) {
                Query query = pm.newQuery(EnumEntryDAO.class, "enumeration == e");
                query.declareParameters("EnumDAO e");
                query.setOrdering("position ascending");
                // The query result is copied into the list so it stays usable after closeAll
                // below.
                entries.addAll((Collection) query.execute(this));
                query.closeAll();
            }
        }
        return entries;
    }

    /**
     * The entries go with the enumeration.
     */
    public void jdoPreDelete() {
        // The entries are deleted through this object's persistence manager before the rest of the
        // delete goes on.
        getPersistenceManager().deletePersistentAll(entries());
        super.jdoPreDelete();
    }

    public class Entry {

        /**
         * The entry of the given id, or null.
         */
        public EnumEntryDAO getEntry(int id) {
            // This is a linear scan by id. It returns null when nothing matches, including when
            // there are no entries.
            for (int i = 0; i < entries().size(); i++) {
                EnumEntryDAO entry = (EnumEntryDAO) entries().get(i);
                if (entry.getId() == id) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Makes the given entries the enumeration's entries, in their order, and deletes the
         * others. Two entries of the same id or value throw the matching exception.
         */
        public void setEntries(List newEntries) {
            // All checks run before any change, so a duplicate throws with the stored entries
            // untouched. A HashSet takes one null, so two entries with null values also throw.
            Set ids = new HashSet();
            Set values = new HashSet();
            for (int i = 0; i < newEntries.size(); i++) {
                EnumEntryDAO entry = (EnumEntryDAO) newEntries.get(i);
                if (!ids.add(Integer.valueOf(entry.getId()))) {
                    throw new DuplicateEnumerationEntryIdException(entry.getId());
                }
                if (!values.add(entry.getValue())) {
                    throw new DuplicateEnumerationEntryValueException(entry.getValue());
                }
            }
            // Stored entries missing from the new list are deleted. removeAll matches them by
            // equals.
            List removed = new ArrayList(entries());
            removed.removeAll(newEntries);
            entries().clear();
            if (!removed.isEmpty()) {
                getPersistenceManager().deletePersistentAll(removed);
            }
            // Positions follow list order from 0, so three entries get 0, 1 and 2. An empty list
            // leaves the enumeration with no entries.
            for (int i = 0; i < newEntries.size(); i++) {
                EnumEntryDAO entry = (EnumEntryDAO) newEntries.get(i);
                entry.setEnumeration(EnumDAO.this);
                entry.setPosition(i);
                getPersistenceManager().makePersistent(entry);
                entries().add(entry);
            }
        }

        public Iterator iterator() {
            return new Iterator();
        }

        public class Iterator {
            private int index;

            public boolean hasNext() {
                // The size is read on each call, so the iterator follows the current list.
                return index < entries().size();
            }

            public EnumEntryDAO next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                return (EnumEntryDAO) entries().get(index++);
            }
        }
    }

    public static class DuplicateEnumerationEntryIdException extends RuntimeException {
        private final int entryId;

        public DuplicateEnumerationEntryIdException(int entryId) {
            super("Duplicate enumeration entry id " + entryId);
            this.entryId = entryId;
        }

        public int getEntryId() { return entryId; }
    }

    public static class DuplicateEnumerationEntryValueException extends RuntimeException {
        private final String entryValue;

        public DuplicateEnumerationEntryValueException(String entryValue) {
            super("Duplicate enumeration entry value \"" + entryValue + "\"");
            this.entryValue = entryValue;
        }

        public String getEntryValue() { return entryValue; }
    }
}
