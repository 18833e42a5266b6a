/*
 * Duplicate-item error for an item whose name clashes with another.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;
import com.lansadex.content.StringResource;
import com.lansadex.content.rdbms.DbDirectoryItem;

public class DataDuplicateItemNameException extends DataDuplicateItemException
{
    public DataDuplicateItemNameException(int itemType, String name)
    {
        // Parameters are the localized type label, from "DirectoryType" plus itemType, and the
        // name.
        super(null, "DataDuplicateItemName", ContentException.createParams(StringResource.get("DirectoryType" + itemType), name));
    }

    public DataDuplicateItemNameException(DbDirectoryItem item)
    {
        super(null, "DataDuplicateItemName", ContentException.createParams(StringResource.get("DirectoryType" + item.itemType), item.itemName));
    }
}
