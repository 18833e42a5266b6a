/*
 * Invalid-item error for an item that already exists, carrying a type label and name as
 * parameters.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;
import com.lansadex.content.StringResource;
import com.lansadex.content.rdbms.DbDirectoryItem;

public class DataDuplicateItemException extends DataInvalidItemException
{
    /**
     * Passes two empty strings so the message's two placeholders are still filled when no item
     * details are available.
     */
    public DataDuplicateItemException()
    {
        // Unfortunately, the directory type is not available
        // So make it generic
        super(null, "DataDuplicateItem", new String [] {"", ""});
    }

    public DataDuplicateItemException(DbDirectoryItem item)
    {
        // The type label comes from "DirectoryType" plus itemType, followed by the item name.
        super(null, "DataDuplicateItem", ContentException.createParams(StringResource.get("DirectoryType" + item.itemType), item.itemName));
    }

    /**
     * Used by subclasses to supply their own reason key with a null debug message.
     */
    public DataDuplicateItemException(String reason, String [] params)
    {
        super(null, reason, params);
    }

    public DataDuplicateItemException(String debugMessage, String reason, String [] params)
    {
        super(debugMessage, reason, params);
    }
}
