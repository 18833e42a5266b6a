/*
 * Base for content-backed wrappers; publish and expire dates are both the epoch, new Date(0),
 * unless a subclass overrides them.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.data.error.DataException;

import java.util.Date;

public abstract class DirectoryContent extends DirectoryItem {
    protected DirectoryContent(DirectoryFolder container, Object data) throws DataException {
        super(container, data);
    }

    public Date getPublishDate() {
        return new Date(0);
    }

    public Date getExpireDate() {
        return new Date(0);
    }
}
