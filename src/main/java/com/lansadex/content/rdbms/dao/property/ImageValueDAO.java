package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentItemDAO;

/**
 * An image value: a file value whose FileDAO carries the image's width and height.
 */
public class ImageValueDAO extends FileValueDAO {

    ImageValueDAO(ContentItemDAO item, ContentPropertyDAO property) {
        // Holds and sets its FileDAO just as FileValueDAO does.
        super(item, property);
    }
}
