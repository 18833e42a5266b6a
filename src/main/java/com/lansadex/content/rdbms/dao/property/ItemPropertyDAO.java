package com.lansadex.content.rdbms.dao.property;

/**
 * A item reference property (type 6).
 */
public class ItemPropertyDAO extends ContentPropertyDAO {

    public ItemPropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 6, ITEM_REF; it may not change type.
     */
    public int getType() {
        return 6;
    }
}
