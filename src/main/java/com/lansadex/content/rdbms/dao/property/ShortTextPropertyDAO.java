package com.lansadex.content.rdbms.dao.property;

/**
 * A short text property (type 0).
 */
public class ShortTextPropertyDAO extends ContentPropertyDAO {

    public ShortTextPropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 0; converting long text to it is lossy.
     */
    public int getType() {
        return 0;
    }
}
