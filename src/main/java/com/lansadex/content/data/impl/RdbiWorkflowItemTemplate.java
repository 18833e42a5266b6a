/*
 * Provides the database-backed base for workflow item templates, each of which links a folder to a
 * workflow definition id. The dbSelect, dbUpdate, dbDelete and dbInsert methods map one-to-one
 * onto the template table using the directory id. The definition id doubles as the external id,
 * and refresh() re-saves the template through the edit, save and cancel cycle.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbWorkflowItemTemplate;

/**
 * This class is the base class used to drive workflow item template creation
 */
abstract class RdbiWorkflowItemTemplate extends RdbiDirectoryObject implements WorkflowItemTemplate
{

    /**
     * Row behind this template; subclasses must assign it before any db method or getter runs.
     */
    protected DbWorkflowItemTemplate dbWorkflowItemTemplate = null;
    

    RdbiWorkflowItemTemplate( OwningSite owner , boolean hasRep )
    {
        super( owner, hasRep , false);
    }

    public void dbSelect()
        throws DataException
    {
        TRACE("dbSelect()");
        // Selects using the directory id of the current row, so a row must already be present.
        dbWorkflowItemTemplate = (DbWorkflowItemTemplate)getRdbmsApi().getWorkflowItemTemplates().select( 
            dbWorkflowItemTemplate.directoryItem.directoryId );
    }
    
    public void dbUpdate()
        throws DataException
    {
        TRACE("dbUpdate()");
        getRdbmsApi().getWorkflowItemTemplates().update( dbWorkflowItemTemplate );
    }
    
    
    public void dbDelete()
        throws DataException
    {
        TRACE("dbDelete()");
        getRdbmsApi().getWorkflowItemTemplates().delete( dbWorkflowItemTemplate.directoryItem.directoryId );
    }
    
    public void dbInsert()
        throws DataException
    {
        TRACE("dbInsert()");

        getRdbmsApi().getWorkflowItemTemplates().insert( dbWorkflowItemTemplate );
    }

    public void dbErase()
        throws DataException
    {
        TRACE("dbErase()");
        super.dbErase();

        // -1 and null mark the folder and the definition as unset.
        dbWorkflowItemTemplate.folderId = -1;
        dbWorkflowItemTemplate.wfdefinitionId = null;
        TRACE("dbErase() OK");
    }

    public DbDirectoryContent getDbDirectoryContent()
        throws DataException
    {
        return dbWorkflowItemTemplate;
    }

    public Folder getFolder()
        throws DataException
    {
        // Builds a new folder object from the stored id on every call.
        return new RdbiFolder(getOwner(), dbWorkflowItemTemplate.folderId);
    }

    //
    // Modifier methods
    //
    void setFolder(Folder folder)
        throws DataException
    {
        checkModifyOk();
        // Stores the folder's id code and marks the template modified; checkModifyOk() must pass
        // first.
        dbWorkflowItemTemplate.folderId = folder.getUniqueId().getIdCode();
        markModified();
    }

    public Object getExternalId()
    {
        return dbWorkflowItemTemplate.wfdefinitionId;
    }
    
    public void refresh()
            throws DataException
    {
        // The edit and save steps in the try block re-store the refreshed template. A
        // DataException there is ignored, and cancel() in the finally block always ends the edit.
        super.refresh();
        try
        {
            // re-save the template
            edit();
            markModified();
            save();
        }
        catch(DataException de)
        {
            // ignored; the edit is cancelled below
        }
        finally
        {
            try
            {
                cancel();
            }
            catch(DataException de2)
            {
                // A failure in cancel() is printed to ContentSystem.err rather than thrown.
                de2.printStackTrace( ContentSystem.err );
            }
        }
    }
    
    public void setExternalId(Object externalId)
        throws DataException
    {
        // Sets the definition id without checkModifyOk() or markModified(); the argument must be a
        // String.
        dbWorkflowItemTemplate.wfdefinitionId = (String)externalId;
    }
    
    private void TRACE( String text )
    {
        WorkflowToolboxRep.TRACE("RdbiWorkflowItemTemplate: " + text);
    }
}
