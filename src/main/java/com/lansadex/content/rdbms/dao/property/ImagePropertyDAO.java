package com.lansadex.content.rdbms.dao.property;

/**
 * A image property (type 4).
 */
public class ImagePropertyDAO extends ContentPropertyDAO {

    public ImagePropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 4, IMAGE; may convert to and from file.
     */
    public int getType() {
        return 4;
    }
}
