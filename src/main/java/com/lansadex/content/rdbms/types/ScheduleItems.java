/*
 * Persists schedule items and reads them back as value objects, either all of them, the active
 * ones, by name, or by the content they refer to. Each read runs an Operation whose execute
 * queries ScheduleItemDAO through pm and hands the results to loadItems, which drops deleted items
 * and converts the rest with load. The update methods fetch one ScheduleItemDAO by directory id,
 * call load on it and then change a single field: last published date, expired flag, or server
 * UUID. The DAO class is resolved by name on first use and cached in a static field.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbScheduleItem;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.RdbmsScheduleItems;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.DirectoryItemDAO;
import com.lansadex.content.rdbms.dao.ScheduleItemDAO;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.Query;

/**
 * Persistent storage for ScheduleItems.
 */
public final class ScheduleItems extends DirectoryContent implements RdbmsScheduleItems
{
    // class resolved by name on first use
    static Class scheduleItemDAOClass;

    /**
     * Needs no setup of its own.
     */
    public ScheduleItems()
    {
    }

    //////////////// ScheduleItem Stuff

    public int getDirectoryType()
    {
        // Type code for schedule items; selectScheduleItemByName passes the same type when searching
        // by name.
        return DbDirectoryItem.Types.SCHEDULE_ITEM;
    }

    /**
     * Creates the persistent DAO for a directory id.
     */
    public DirectoryContentDAO newDirectoryObject(int id)
    {
        return new ScheduleItemDAO(id);
    }

    /**
     * Creates an empty value object for the DirectoryContent base.
     */
    public DbDirectoryContent newDirectoryValue()
    {
        return new DbScheduleItem();
    }


    /**
     * Returns every non-deleted schedule item.
     */
    public Set selectScheduleItems() throws DataException {

        return (Set)
            (new Operation() {
            protected Object execute(Object argument) throws Exception {
                Set resultSet = new HashSet();
                // The false argument limits the extent to ScheduleItemDAO itself and excludes
                // subclasses.
                Extent extent = pm.getExtent(scheduleItemDAOClass == null ? (scheduleItemDAOClass = loadClass("com.lansadex.content.rdbms.dao.ScheduleItemDAO")) : scheduleItemDAOClass, false);
                resultSet = loadItems(extent.iterator(), this);
                return resultSet;
            }
           }).run(null);
    }

    /**
     * Returns items that are enabled and not expired; deleted items are still removed by
     * loadItems.
     */
    public Set selectActiveScheduleItems() throws DataException
    {
        return (Set)
            (new Operation() {
                protected Object execute(Object argument) throws Exception
                {
                    Set resultSet = new HashSet();
                    //Get all enabled schedule items that have not expired
                    Query query = pm.newQuery(scheduleItemDAOClass == null
                                              ? (scheduleItemDAOClass = loadClass("com.lansadex.content.rdbms.dao.ScheduleItemDAO"))
                                              : scheduleItemDAOClass);
                    query.setFilter("enabled && !expired");

                    Collection result = (Collection)query.execute();
                    resultSet = loadItems(result.iterator(), this);
                    return resultSet;
                }
            }).run(null);
    }

    /**
     * Looks the name up only inside the system schedules folder, so items with the same name in
     * other folders are not found.
     */
    public DbScheduleItem selectScheduleItemByName(String name) throws DataException
    {

        // SCHEDULE_ITEM matches getDirectoryType.
        return (DbScheduleItem) getApi().selectDirectoryContentByName(RdbmsApi.SystemIds.SCHEDULES_FOLDER,
                                                                      DbDirectoryItem.Types.SCHEDULE_ITEM,
                                                                      name
        );
    }

    /**
     * Returns the schedule items whose content collection includes the given content id.
     */
    public Set selectScheduleItemsByContentId(final int contentId) throws DataException {

        return (Set)
            (new Operation() {
            protected Object execute(Object argument) throws Exception {
                Set resultSet = new HashSet();

                // A missing, deleted or marked-deleted content id yields an empty set before any
                // schedule query runs.
                try
                {
                    // empty set if the internal id is deleted
                    DirectoryItemDAO directoryObject = DirectoryItemDAO.get(pm, contentId);
                    if(directoryObject.isDeleted() || directoryObject.isMarkedDeleted())
                        return resultSet;
                }
                catch (JDOObjectNotFoundException e)
                {
                    // empty set no such id
                    return resultSet;
                }

                Query query = pm.newQuery(scheduleItemDAOClass == null
                                          ? (scheduleItemDAOClass = loadClass("com.lansadex.content.rdbms.dao.ScheduleItemDAO"))
                                          : scheduleItemDAOClass);
                query.declareParameters("int contentId");
                query.declareVariables("DirectoryContentDAO dc");
                // The variable dc stands for an element of content, so the filter matches items
                // holding any entry with id contentId.
                query.setFilter("content.contains(dc) && dc.id == contentId");
                Collection result = (Collection)query.execute( new Integer(contentId));
                resultSet = loadItems(result.iterator(), this);
                return resultSet;
            }
           }).run(null);

    }

    /**
     * Like selectScheduleItemsByContentId, but also requires the item's operationType to match.
     */
    public Set selectScheduleItemsByOperationType(final int contentId, final int operationType) throws DataException {

        return (Set)
            (new Operation() {
            protected Object execute(Object argument) throws Exception {
                Set resultSet = new HashSet();

                try
                {
                    // empty set if the internal id is deleted
                    DirectoryItemDAO directoryObject = DirectoryItemDAO.get(pm, contentId);
                    if(directoryObject.isDeleted() || directoryObject.isMarkedDeleted())
                        return resultSet;
                }
                catch (JDOObjectNotFoundException e)
                {
                    // empty set no such id
                    return resultSet;
                }

                Query query = pm.newQuery(scheduleItemDAOClass == null
                                          ? (scheduleItemDAOClass = loadClass("com.lansadex.content.rdbms.dao.ScheduleItemDAO"))
                                          : scheduleItemDAOClass);
                query.declareParameters("int contentId, int operationType");
                query.declareVariables("DirectoryContentDAO dc");
                // The this. prefix separates the DAO field from the parameter of the same name.
                query.setFilter("this.operationType == operationType && content.contains(dc) && dc.id == contentId");
                Collection result = (Collection)query.execute( new Integer(contentId), new Integer(operationType)
                        );
                resultSet = loadItems(result.iterator(), this);

                return resultSet;
            }
           }).run(null);
    }

    /**
     * Converts DAO items to value objects through the given Operation and skips those flagged
     * deleted. Because it fills a HashSet, duplicates collapse according to the value objects'
     * equality.
     */
    private Set loadItems(Iterator i, Operation operation) throws Exception
    {

      Set resultSet = new HashSet();
      while(i.hasNext())
      {
        ScheduleItemDAO item = (ScheduleItemDAO) i.next();
        if(item.isDeleted())
            continue;

          resultSet.add(load(item, operation));
      }
      return resultSet;
    }

    /**
     * Records a published time that never moves backwards.
     */
    public void updateScheduleItemLastPublishedDate(final int directoryId, final Date last)
        throws DataException {
        
    	(new Operation()
    	{
	        protected Object execute(Object argument) throws Exception
	        {
	            // A null time leaves the item untouched.
	            if(last == null)
	                return null;
	            ScheduleItemDAO item = ScheduleItemDAO.get(pm, directoryId);
	            item.load();
	            // The stored time is replaced only when it is unset or earlier. If the item holds
	            // time T and an earlier time arrives, T stays.
	            if(item.getLast() == null || item.getLast().before(last))
	                item.setLast(last);
	            return null;
	        }
    	}).run(null);
	}

    /**
     * Sets the expired flag unconditionally; selectActiveScheduleItems then includes or excludes
     * the item.
     */
    public void updateScheduleItemExpiredState(final int directoryId, final boolean expired)
        throws DataException {
            (new Operation()
    		{
		        protected Object execute(Object argument) throws Exception
		        {
	
		            ScheduleItemDAO item = ScheduleItemDAO.get(pm, directoryId);
	                item.load();
		            item.setExpired(expired);
		            return null;
		        }
    		}).run(null);
	}

    /**
     * Claims the item for a server UUID and returns the updated DAO, or returns null when another
     * UUID already holds it.
     */
    public Object updateServerUUID(final int directoryId, final String uuid,
                                   final String invalidUUID) throws DataException
    {
        return (new Operation()
        {
            protected Object execute(Object argument) throws Exception
            {
                ScheduleItemDAO item = ScheduleItemDAO.get(pm, directoryId);
                item.load();
                // Reclaiming is allowed only when the stored UUID equals invalidUUID.
                boolean needReclaim = (invalidUUID != null &&
                        invalidUUID.equals(item.getServerUUID()));
                // With stored A and requested B, the call returns null and keeps A. If invalidUUID
                // is A, it stores B. A null stored value is always claimed, and a null uuid always
                // clears the field.
                if(uuid != null && item.getServerUUID() != null
                        && ! needReclaim)
                {
                    return null;
                }
                else
                {
                    item.setServerUUID(uuid);
                    return item;
                }
            }
         }).run(null);
    }

    /**
     * Resolves a class by name, turning a lookup failure into an unchecked NoClassDefFoundError.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
