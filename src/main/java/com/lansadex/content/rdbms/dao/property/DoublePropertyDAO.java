package com.lansadex.content.rdbms.dao.property;

/**
 * A double property (type 10).
 */
public class DoublePropertyDAO extends ContentPropertyDAO {

    public DoublePropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 10, the last entry of DAOPropertyTypes.names.
     */
    public int getType() {
        return 10;
    }
}
