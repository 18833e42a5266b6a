/*
 * Duplicate-item error for an item whose canonical name clashes with another.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;
import com.lansadex.content.Names;
import com.lansadex.content.StringResource;
import com.lansadex.content.rdbms.DbDirectoryItem;

public class DataDuplicateItemCanonicalNameException extends DataDuplicateItemException
{
    public DataDuplicateItemCanonicalNameException(int itemType, String canonicalName)
    {
        // The first parameter is the localized item-type label, looked up as "DirectoryType" plus
        // the type number, so type 3 reads "DirectoryType3"; the canonical name follows.
        super(null, "DataDuplicateItemCanonicalName", ContentException.createParams(StringResource.get("DirectoryType" + itemType), canonicalName));
    }

    public DataDuplicateItemCanonicalNameException(DbDirectoryItem item)
    {
        // Takes the type and name from the directory row and adds Names.translate of the name as a
        // third parameter.
        super(null, "DataDuplicateItemCanonicalName", ContentException.createParams(StringResource.get("DirectoryType" + item.itemType), item.itemName, Names.translate(item.itemName)));
    }
}
