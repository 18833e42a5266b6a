package com.lansadex.content.rdbms.dao.property;

/**
 * A collection property (type 7).
 */
public class CollectionPropertyDAO extends ContentPropertyDAO {

    public CollectionPropertyDAO(int id) {
        super(id);
    }

    public int getType() {
        // Type code 7. ContentValueDAO.newValue gives its values a CollectionValueDAO.
        return 7;
    }
}
