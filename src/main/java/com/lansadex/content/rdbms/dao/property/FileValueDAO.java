package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.FileDAO;

/**
 * A file value: the FileDAO in PCSFILES that holds the file (PCSVALUES.FILEID).
 */
public class FileValueDAO extends ContentValueDAO {

    /**
     * Null when no file is set.
     */
    private FileDAO file;

    FileValueDAO(ContentItemDAO item, ContentPropertyDAO property) {
        super(item, property);
    }

    public Object getValue() {
        return file;
    }

    public void setValue(Object value) {
        // Anything but a FileDAO or null throws ClassCastException.
        file = (FileDAO) value;
    }
}
