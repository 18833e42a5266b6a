/*
 * Wraps a content type as a directory entry in category CONTENT_TYPE, returning the held object
 * from getData instead of refetching it.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.error.DataException;

public class DirectoryContentType extends DirectoryDefinition {
    DirectoryContentType(DirectoryFolder container, ContentType contentType) throws DataException {
        super(container, contentType);
        this.contentType = contentType;
    }

    public int getCategory() {
        return DirectoryCategory.CONTENT_TYPE;
    }

    public Object getData() throws DataException {
        return contentType;
    }

    private ContentType contentType;
}
