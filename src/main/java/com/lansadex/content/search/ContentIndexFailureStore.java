/*
 * Keeps failed search-index entries in a database table through RdbmsApi so they can be retried
 * later. recordFailedEntry reduces each action to a flag, 1 for ADD or UPDATE and 2 for DELETE,
 * and keeps one row per trimmed id and type. A repeat failure overwrites the stored flag.
 * getFailedEntries reads the rows back through deleteAllSearchIndexFailure and rebuilds entries
 * from them. Database errors are logged rather than thrown, so callers get an empty or partial
 * list, or zero.
 */
package com.lansadex.content.search;

import com.bea.alui.search.indexmanager.IFailureStore;
import com.bea.alui.search.indexmanager.IIndexManagerEntry;
import com.bea.alui.search.indexmanager.IndexManagerAction;
import com.bea.alui.search.indexmanager.IndexManagerFactory;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbSearchIndexFailure;
import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.RdbmsApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentIndexFailureStore implements IFailureStore
{
    private static Log log = LogFactory.getLog(com.lansadex.content.search.ContentIndexFailureStore.class);
    private RdbmsApi rdbmsApi = null;

    /**
     * Any exception from Rdbms.getRdbmsApi() propagates, so no store exists without an API handle.
     */
    public ContentIndexFailureStore() throws Exception
    {
        rdbmsApi = Rdbms.getRdbmsApi();
    }

    /**
     * Records a failed index entry, updating the existing record for the same id and type if there is one.
     * @param entry the failed index manager entry
     */
    public void recordFailedEntry(IIndexManagerEntry entry)
    {
        // Trimming here matches the trimming in getItemFromFailureTable, so lookup and insert use
        // the same key; a null id or type throws before the try block and is not caught.
        String id = entry.getId();
        id = id.trim();
        String type = entry.getType();
        type = type.trim();
        int action;
        // Any other action returns without recording anything. Example: UPDATE then DELETE for the
        // same id and type leaves one row with action 2.
        if ((entry.getAction() == IndexManagerAction.ADD)
                || (entry.getAction() == IndexManagerAction.UPDATE))
            action = 1;
        else if (entry.getAction() == IndexManagerAction.DELETE)
            action = 2;
        else
            return;       
        
		try
		{
            // This also returns null when the lookup fails for a reason other than not-found, so
            // such a failure leads to an insert attempt.
            DbSearchIndexFailure dbSearchIndexFailure = getItemFromFailureTable(entry);
            if (dbSearchIndexFailure != null)
            {
                dbSearchIndexFailure.action = action;
                rdbmsApi.getSearchIndexFailures().update(dbSearchIndexFailure);
            }
            else
            {
                dbSearchIndexFailure = new DbSearchIndexFailure();
                dbSearchIndexFailure.id = id;
                dbSearchIndexFailure.type = type;
                dbSearchIndexFailure.action = action;
                rdbmsApi.getSearchIndexFailures().insert(dbSearchIndexFailure);
            }
		}
		catch (Exception e) 
		{
            log.error("ContentIndexFailureStore.recordFailedEntry() failed : ", e);
		}
    }

    public List getFailedEntries()
    {
        List failures = new ArrayList();
        log.info("ContentIndexFailureStore.getFailedEntries() start");
		try
		{
            List dbSearchIndexFailureList = rdbmsApi.getSearchIndexFailures().deleteAllSearchIndexFailure();
            for (int i = 0; i < dbSearchIndexFailureList.size(); i++)
            {
                DbSearchIndexFailure dbSearchIndexFailure = (DbSearchIndexFailure)dbSearchIndexFailureList.get(i);
                IIndexManagerEntry entry = null;
                // Only flag 1 becomes ADD; every other stored value, not just 2, is rebuilt as
                // DELETE.
                if (dbSearchIndexFailure.action == 1)        // a flag for if the last failed action for this index entry was ADD or UPDATE
                    entry =
                        IndexManagerFactory.getIndexManager().createIndexManagerEntry(
                            dbSearchIndexFailure.id,
                            dbSearchIndexFailure.type,
                            IndexManagerAction.ADD,
                            null);
                else
                    entry =
                        IndexManagerFactory.getIndexManager().createIndexManagerEntry(
                            dbSearchIndexFailure.id,
                            dbSearchIndexFailure.type,
                            IndexManagerAction.DELETE,
                            null);
                // If an exception stops the loop, the entries added so far are still returned.
                failures.add(entry);
            }
		}
		catch (Exception e) 
		{
            log.error("ContentIndexFailureStore.getFailedEntries() : ", e);
		}            
        return failures;
    }

    public int getNumFailedEntries()
    {
		int numFailed = 0;
		try
		{
			// Stays 0 when the count query fails, which callers cannot tell apart from an empty
			// table.
			numFailed = rdbmsApi.getSearchIndexFailures().getNumSearchIndexFailure();
		}
		catch (Exception e) 
		{
            log.error("ContentIndexFailureStore.getNumFailedEntries() : ", e);
		}            
        return numFailed;
    }

    protected boolean itemExistsInFailureTable(IIndexManagerEntry entry)
    {
        DbSearchIndexFailure dbSearchIndexFailure = getItemFromFailureTable(entry);
        return (dbSearchIndexFailure != null);
    }

    /**
     * Returns null both when selectSearchIndexFailure throws DataNotFoundException and when any
     * other exception is logged.
     */
    protected DbSearchIndexFailure getItemFromFailureTable(IIndexManagerEntry entry)
    {
        // a failure is only "uniquely identified" by the item's ID and type field.
        String id = entry.getId();
        id = id.trim();
        String type = entry.getType();
        type = type.trim();
        DbSearchIndexFailure dbSearchIndexFailure = null;
		try
		{
			dbSearchIndexFailure = rdbmsApi.getSearchIndexFailures().selectSearchIndexFailure(id, type);
		}
        // Returning null when no data is found. This is used in recordFailedEntry to determine if an existing entry needs to be updated or if an insert is needed
		catch (DataNotFoundException e) 
		{
		}            
		catch (Exception e) 
		{
            log.error("ContentIndexFailureStore.getItemFromFailureTable() failed: ", e);
		}
        return dbSearchIndexFailure;
    }
    
}
