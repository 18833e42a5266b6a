package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Exception for not found directory items by name.
 */
public class    DataItemNameNotFoundException
    extends     DataNotFoundException
{
    /**
     * Constructor.
     *
     * @param   folderId    ID of the folder containing the item.
     * @param   itemType    Directory item's type.
     * @param   itemName    Item's name that was not found.
     */
    public  DataItemNameNotFoundException   (final int          folderId,
                                             final int          itemType,
                                             final String       itemName)
    {
        // Only the name reaches the message; the folder ID and item type are available only
        // through the getters.
        super(null, "DataItemNameNotFound", ContentException.createParams( itemName));
        this.folderId = folderId;
        this.itemType = itemType;
        this.itemName = itemName;
    }

    /**
     * Gets the folder ID.
     *
     * @return  Folder ID.
     */
    public int  getFolderId ()
    {
        return folderId;
    }

    /**
     * Gets the item's type.
     *
     * @return  The item's type.
     */
    public int  getItemType ()
    {
        return itemType;
    }

    /**
     * Gets the item's name that was not found.
     *
     * @return  Item's name.
     */
    public String   getItemName ()
    {
        return itemName;
    }

    protected final int     folderId;
    protected final int     itemType;
    protected final String  itemName;
}
