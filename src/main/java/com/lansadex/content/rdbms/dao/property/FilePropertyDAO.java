package com.lansadex.content.rdbms.dao.property;

/**
 * A file property (type 5).
 */
public class FilePropertyDAO extends ContentPropertyDAO {

    public FilePropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 5; an image property converts to it without loss.
     */
    public int getType() {
        return 5;
    }
}
