/*
 * Common abstract base for definition wrappers such as content types; it adds nothing beyond
 * DirectoryItem.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.data.error.DataException;

public abstract class DirectoryDefinition extends DirectoryItem {
    protected DirectoryDefinition(DirectoryFolder container, Object data) throws DataException {
        super(container, data);
    }
}
