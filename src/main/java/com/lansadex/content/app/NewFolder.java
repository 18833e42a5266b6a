/*
 * Creates one folder under a given parent. The constructor checks the user's FOLDERS permission
 * against the directory folder, if one is given. create then builds the folder from the site,
 * names it, places it in the data folder, saves it and releases the edit. It refreshes the
 * directory folder and returns the new folder's unique id string.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.app.directory.DirectoryFolder;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataDeletedException;
import com.lansadex.content.data.error.DataEditRevokedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotEditingException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

/**
 * Creates a folder under the given folder. 
 */
public class NewFolder extends Dialog
{
    /**
     * Constructor
     * @param app Application object
     * @param containerItem the directory folder which will contain the new folder
     * @param containerFolder the folder which will contain the new folder
     * @throws ContentSecurityException ContentSecurityException
     * @throws DataException DataException
     */
    public NewFolder( Application app, DirectoryFolder containerItem, Folder containerFolder ) throws ContentSecurityException, DataException
    {
        super( app );
        container = containerItem;
        this.containerFolder = containerFolder;
        // A null directory folder skips the permission check here, and create then skips the
        // refresh as well; containerFolder alone decides where the folder is placed.
        if( container != null )
        {
            session.getUser().checkPermission( container, Permission.FOLDERS );
        }
    }

    /**
     * Create the folder, save it and release the edit.
     */
    public synchronized String create(String name) throws DataException
    {
        try
        {
            Folder folder = session.getSite().createFolder();
            folder.setName(name);
            folder.setContainer( containerFolder );
            folder.save();
            // cancel is reached only after save returns, so the stored folder already has its name
            // and container when the edit is released.
            folder.cancel();
            if( container != null )
            {
                // Refreshing reloads the directory folder's view so the new child appears there;
                // Navigator does not refresh folders on its own.
                container.refresh();
            }
            // The id is returned as a unique string, the same form Navigator turns back into an
            // object with makeUniqueId.
            return folder.getUniqueId().uniqueString();
        }
        catch( DataEditRevokedException e )
        {
            // These three edit-state exceptions are wrapped in an unchecked
            // ContentRuntimeException with the original as its cause; any other DataException
            // propagates as declared.
            throw new ContentRuntimeException( "com.lansadex.content.app.NewFolder.create(String): Unexpected exception: DataEditRevokedException: " + e, e );
        }
        catch( DataNotEditingException e )
        {
            throw new ContentRuntimeException( "com.lansadex.content.app.NewFolder.create(String): Unexpected exception: DataNotEditingException: " + e, e );
        }
        catch( DataDeletedException e )
        {
            throw new ContentRuntimeException( "com.lansadex.content.app.NewFolder.create(String): Unexpected exception: DataDeletedException: " + e, e );
        }
    }

    private final DirectoryFolder container;
    
    private final Folder containerFolder;
}
