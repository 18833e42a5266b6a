package com.lansadex.content.rdbms.dao.property;

/**
 * A long text property (type 1).
 */
public class LongTextPropertyDAO extends ContentPropertyDAO {

    public LongTextPropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 1; every other scalar converts to it without loss.
     */
    public int getType() {
        return 1;
    }
}
