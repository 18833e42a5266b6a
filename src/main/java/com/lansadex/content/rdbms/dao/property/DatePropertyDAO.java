package com.lansadex.content.rdbms.dao.property;

/**
 * A date property (type 3).
 */
public class DatePropertyDAO extends ContentPropertyDAO {

    public DatePropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 3, the DATE entry of DAOPropertyTypes.names.
     */
    public int getType() {
        return 3;
    }
}
