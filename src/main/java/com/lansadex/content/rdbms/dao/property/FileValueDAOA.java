package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.FileDAOA;

/**
 * An archived file value: its archived file in PCSFILESA.
 */
public class FileValueDAOA extends ContentValueDAOA {

    private FileDAOA file;

    FileValueDAOA(ContentItemDAOA item, ContentPropertyDAOA property) {
        super(item, property);
    }

    public Object getValue() {
        return file;
    }

    /**
     * Takes the archived file typed, unlike the active value's Object setter.
     */
    public void setValue(FileDAOA file) {
        this.file = file;
    }
}
