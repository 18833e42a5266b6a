package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAOA;

/**
 * An archived image value.
 */
public class ImageValueDAOA extends FileValueDAOA {

    ImageValueDAOA(ContentItemDAOA item, ContentPropertyDAOA property) {
        // Holds and sets its FileDAOA just as FileValueDAOA does.
        super(item, property);
    }
}
