package com.lansadex.content.app;

import com.lansadex.content.app.directory.DirectoryFolder;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.error.DataException;

/**
 * Renames an item shown in a navigator.
 */
public class RenameItem extends Dialog
{
    /**
     * Constructor
     * @param source the navigator showing the item
     * @param item the item to rename
     * @throws DataException DataException
     */
    public RenameItem( Navigator source, DirectoryItem item ) throws DataException
    {
        super( source );
        this.item = item;
    }

    /**
     * The current name of the item.
     */
    public String getDataName() throws DataException
    {
        // The item's data must be Nameable, or the cast throws ClassCastException.
        return ((Nameable) item.getData()).getName();
    }

    /**
     * Edit the item, give it the name, save it and release the edit; then refresh the folder
     * showing it.
     */
    public synchronized void rename(String name) throws DataException
    {
        Object data = item.getData();
        Editable editable = (Editable) data;
        // The data must also be Editable. The finally block cancels the edit whether save succeeds
        // or throws.
        editable.edit();
        try
        {
            ((Nameable) data).setName( name );
            editable.save();
        }
        finally
        {
            editable.cancel();
        }
        DirectoryFolder container = item.getContainer();
        // The folder is refreshed only after the edit is released. An item with no container has
        // nothing to refresh.
        if( container != null )
        {
            container.refresh();
        }
    }

    private final DirectoryItem item;
}
