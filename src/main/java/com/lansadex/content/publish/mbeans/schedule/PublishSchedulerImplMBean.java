package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.management.AbstractContentManagementBeanMBean;

import java.util.Set;

/**
 * Management interface for the publish scheduler, including schedule-error storage keyed by item
 * id.
 */
public interface PublishSchedulerImplMBean
        extends
        AbstractContentManagementBeanMBean {
	
	/**
	 * get the path of the file that stores persistent schedule errors
	 * 
	 * @return the path of the error file
	 */
	public String getErrorFileName();

	/**
	 * Set the Absolute Path of the persistent schedule errors
	 * 
	 * @param path
	 */
	public void setErrorFileName(String path);

	
    // ScheduleItem Interface Methods
    public ScheduleItem createScheduleItem() throws DataException;
    
    // ScheduleError Map Persistent Storage

	public void addScheduleError(String itemId, ScheduleError error)
	        throws Exception;

	/**
	 * Returns null when no error is stored for the id.
	 */
	public ScheduleError getScheduleError(String itemId);

	/**
	 * 
	 * @param itemId -
	 *            Unique id for the item that has an error
	 * @return - true if the map contains an error for the given item
	 */
	public boolean hasScheduleError(String itemId);

	public void removeScheduleError(String itemId);

	public Set getScheduleItem(Unique.Id itemUniqueId) throws DataException;

	public Set getScheduleItem(Unique.Id itemUniqueId, int operationType)
	        throws DataException;

	public boolean unlockScheduleItem(Site site, String schedItemId);
	
	/**
	 * Fails with a NullPointerException if called before the service starts.
	 */
	public void refresh();

}
