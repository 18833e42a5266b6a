package com.lansadex.content.rdbms.dao.property;

/**
 * A boolean property (type 9).
 */
public class BooleanPropertyDAO extends ContentPropertyDAO {

    public BooleanPropertyDAO(int id) {
        super(id);
    }

    public int getType() {
        // Type code 9. ContentValueDAO.newValue keeps its values as plain text.
        return 9;
    }
}
