/*
 * Serves schedule item lookups and creation for one site. Every query goes through the site's
 * RdbmsApi schedule items table, and each returned row is wrapped as an RdbiScheduleItem marked as
 * already represented (true). getScheduleItemSet performs the wrapping for the queries that return
 * sets. createScheduleItem builds a new item, opens it for editing, and places it in the system
 * schedules folder.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.ScheduleToolbox;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbScheduleItem;
import com.lansadex.content.rdbms.RdbmsApi;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of ScheduleToolbox
 * 
 */
class ScheduleToolboxRep implements ScheduleToolbox
{
    private RdbiSiteRep site;
    
    
    public ScheduleToolboxRep(RdbiSiteRep site)
    {
        this.site = site;
    }

    public Set getScheduleItemsByItemId(Unique.Id contentId) 
    throws DataException
    {
        return getScheduleItemSet(site.getRdbmsApi().getScheduleItems().selectScheduleItemsByContentId(contentId.getIdCode()));
    }
    
    /**
     * scheduleType narrows the content id query through selectScheduleItemsByOperationType.
     */
    public Set getScheduleItemsByItemId(Unique.Id contentId, int scheduleType) throws DataException
    {
        return getScheduleItemSet
                (site.getRdbmsApi().getScheduleItems().selectScheduleItemsByOperationType(contentId.getIdCode(), scheduleType));
    }
    
    public Set getAllScheduleItems() throws DataException
    {
        return getScheduleItemSet(site.getRdbmsApi().getScheduleItems().selectScheduleItems());
    }

    public Set getActiveScheduleItems() throws DataException
    {
        return getScheduleItemSet(site.getRdbmsApi().getScheduleItems().selectActiveScheduleItems());
    }
    
    
    public ScheduleItem getScheduleItemsByName(String name) throws DataException
    {
        DbScheduleItem scheduleItem = site.getRdbmsApi().getScheduleItems().selectScheduleItemByName(name);
        // Wraps the single row returned for the name as an existing item.
        return new RdbiScheduleItem(site, true, scheduleItem);
    }    

    public ScheduleItem createScheduleItem() throws DataException
    {
        RdbiScheduleItem newItem = new RdbiScheduleItem(site);
        
        // Editing is opened before the container and name are set. The item is returned still in
        // edit mode, and nothing here saves it.
        newItem.edit();
        // The container is an RdbiFolder built from the item's owner and the SCHEDULES_FOLDER
        // system id.
        newItem.setContainer(new RdbiFolder(newItem.getOwner(), RdbmsApi.SystemIds.SCHEDULES_FOLDER));
        
        // the schedule item is named after its unique id
        newItem.setName(newItem.getUniqueId().uniqueString());
        return newItem;
    }

    /**
     * Converts each DbScheduleItem in the set into an RdbiScheduleItem for this site, using a
     * HashSet presized to the input. An empty input gives an empty set. A non-DbScheduleItem
     * element throws ClassCastException.
     */
    private Set getScheduleItemSet(Set dbItems) throws DataException
    {
        Set items = new HashSet(dbItems.size());
        DbScheduleItem dbItem;
        ScheduleItem item;
        for (Iterator iter = dbItems.iterator(); iter.hasNext();) {
            dbItem = (DbScheduleItem) iter.next();
            item = new RdbiScheduleItem(site, true, dbItem);
            items.add(item);
        }
        
        return items;
    }
    
     
    public static void TRACE (String msg) {
        // The message is logged at debug level only when debug is enabled for this class's logger.
        if (log.isDebugEnabled()) log.debug(msg);
    }
    private static final Log log = LogFactory.getLog(ScheduleToolboxRep.class);

}
