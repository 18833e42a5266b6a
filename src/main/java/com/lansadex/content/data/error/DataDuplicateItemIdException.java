/*
 * Duplicate-item error for an item whose directory id clashes with another.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;
import com.lansadex.content.StringResource;
import com.lansadex.content.rdbms.DbDirectoryItem;

public class DataDuplicateItemIdException extends DataDuplicateItemException
{
    public DataDuplicateItemIdException(int id, int itemType)
    {
        // Parameters are the localized type label from "DirectoryType" plus itemType and the id as
        // a decimal string.
        super(null, "DataDuplicateItemId", ContentException.createParams(StringResource.get("DirectoryType" + itemType), Integer.toString(id)));
    }

    public DataDuplicateItemIdException(DbDirectoryItem item)
    {
        // Takes the type and the directoryId from the directory row.
        super(null, "DataDuplicateItemId", ContentException.createParams(StringResource.get("DirectoryType" + item.itemType), Integer.toString(item.directoryId)));
    }
}
