/*
 * Wraps a content item, capturing its type's name and unique id at construction so later reads
 * need no backend call.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.error.DataException;

public class DirectoryContentItem extends DirectoryContent {
    protected final String typeName;
    protected final String typeId;

    DirectoryContentItem(DirectoryFolder container, ContentItem contentItem) throws DataException {
        super(container, contentItem);
        this.contentItem = contentItem;

        // Throws ClassCastException if the item's type is not a ContentType, which makes building
        // the whole folder list fail.
        ContentType contentType = (ContentType)contentItem.getType();
        this.typeName = contentType.getName();
        this.typeId = contentType.getUniqueId().uniqueString();
    }

    public Object getData() throws DataException {
        return contentItem;
    }

    public int getCategory() {
        return DirectoryCategory.CONTENT_ITEM;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeId() {
        return typeId;
    }

    private ContentItem contentItem;
}
