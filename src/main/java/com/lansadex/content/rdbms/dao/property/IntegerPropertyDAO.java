package com.lansadex.content.rdbms.dao.property;

/**
 * A integer property (type 2).
 */
public class IntegerPropertyDAO extends ContentPropertyDAO {

    public IntegerPropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 2, the INTEGER entry of DAOPropertyTypes.names.
     */
    public int getType() {
        return 2;
    }
}
