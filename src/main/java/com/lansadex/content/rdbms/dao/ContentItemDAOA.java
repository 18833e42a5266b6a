package com.lansadex.content.rdbms.dao;

import com.lansadex.content.rdbms.dao.property.ContentValueDAO;
import com.lansadex.content.rdbms.dao.property.ContentValueDAOA;

import java.util.ArrayList;
import java.util.List;

/**
 * An archived content item: the archived version of its type and its values as they were
 * (PCSVALUESA).
 */
public class ContentItemDAOA extends DirectoryContentDAOA {

    private ContentTypeDAOA contentType;
    private List values = new ArrayList();

    public ContentItemDAOA(int id, int version) {
        super(id, version);
    }

    /**
     * Also copies the values; the type is its latest archived version, which the archive of the
     * item made first.
     */
    public void setActive(DirectoryContentDAO active) {
        super.setActive(active);
        ContentItemDAO item = (ContentItemDAO) active;
        ContentTypeDAO type = item.getContentType();
        // The type's archive was made first, so its latest archived version is the current version
        // minus one. For example, a type at version 5 has archive 4.
        contentType = (ContentTypeDAOA) DirectoryItemDAO.getObject(getPersistenceManager(),
            new DirectoryContentDAOA.Id(type.getId(), type.getDirectoryItem().getVersion() - 1));
        ContentItemDAO.Values activeValues = item.getValues();
        List archived = new ArrayList();
        for (int i = 0; i < activeValues.size(); i++) {
            ContentValueDAO value = activeValues.getAt(i);
            // Each copy is linked to the archived property with the same id. This is null when the
            // archived type has no such property.
            archived.add(ContentValueDAOA.newArchive(value, this, contentType.getProperty(value.getPropertyId())));
        }
        // The list takes the copies at once: copying a collection value flushes (its members are read
        // by query), and a value added to the list after that flush was never stored.
        values.clear();
        values.addAll(archived);
    }

    public ContentTypeDAOA getContentType() {
        return contentType;
    }

    public Values getValues() {
        return new Values();
    }

    /**
     * The field, read through this class so that its inner classes see the loaded state.
     */
    private List values() {
        return values;
    }

    public class Values {

        public int size() {
            return values().size();
        }

        public ContentValueDAOA getAt(int index) {
            return (ContentValueDAOA) values().get(index);
        }

        public Iterator iterator() {
            return new Iterator();
        }

        public class Iterator {
            private int index;

            public boolean hasNext() {
                return index < size();
            }

            public ContentValueDAOA next() {
                // Reading past the end throws, rather than failing on the list index.
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                return getAt(index++);
            }
        }
    }
}
