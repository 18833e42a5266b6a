package com.lansadex.content.rdbms.dao;

import com.lansadex.content.rdbms.dao.property.ContentPropertyDAOA;

import java.util.ArrayList;
import java.util.List;

/**
 * An archived content type and its properties as they were (PCSPROPERTIESA).
 */
public class ContentTypeDAOA extends DirectoryContentDAOA {

    private List properties = new ArrayList();

    public ContentTypeDAOA(int id, int version) {
        super(id, version);
    }

    public void setActive(DirectoryContentDAO active) {
        super.setActive(active);
        ContentTypeDAO.Properties activeProperties = ((ContentTypeDAO) active).getProperties();
        // Clearing first lets a repeated setActive replace the copies instead of adding to them.
        properties.clear();
        for (int i = 0; i < activeProperties.size(); i++) {
            // The copies keep the active properties' order.
            properties.add(ContentPropertyDAOA.newArchive(activeProperties.getAt(i), this));
        }
    }

    /**
     * The archived property of the given id, or null.
     */
    ContentPropertyDAOA getProperty(int propertyId) {
        // The lookup is linear. ContentItemDAOA uses it to link each archived value to its
        // archived property.
        for (int i = 0; i < properties.size(); i++) {
            ContentPropertyDAOA property = (ContentPropertyDAOA) properties.get(i);
            if (property.getId() == propertyId) {
                return property;
            }
        }
        return null;
    }

    public Properties getProperties() {
        return new Properties();
    }

    /**
     * The field, read through this class so that its inner classes see the loaded state.
     */
    private List properties() {
        return properties;
    }

    public class Properties {

        public int size() {
            return properties().size();
        }

        public ContentPropertyDAOA getAt(int index) {
            return (ContentPropertyDAOA) properties().get(index);
        }

        public Iterator iterator() {
            return new Iterator();
        }

        public class Iterator {
            private int index;

            public boolean hasNext() {
                return index < size();
            }

            public ContentPropertyDAOA next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                return getAt(index++);
            }
        }
    }
}
