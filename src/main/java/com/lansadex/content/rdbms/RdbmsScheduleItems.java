/*
 * Declares schedule item reads (all items, active items, by name, by content item id, by operation
 * type and status) and updates to a schedule's last published date, expired flag and server UUIDs.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Date;
import java.util.Set;

/**
 * Definition of the RDBMS API for ScheduleItem objects.
 */
public interface RdbmsScheduleItems
  extends RdbmsDirectoryContent
  {

  public Set selectScheduleItems()
    throws DataException;

  public Set selectActiveScheduleItems()
    throws DataException;

  public DbScheduleItem selectScheduleItemByName(String name)
    throws DataException;


    public Set selectScheduleItemsByContentId(int contentItemID)
        throws DataException;

    public Set selectScheduleItemsByOperationType(int operationType,int status)
        throws DataException;

    public void updateScheduleItemLastPublishedDate(int scheduleId, Date lastPublishDate)
        throws DataException;

    public void updateScheduleItemExpiredState(int scheduleId, boolean isExpired)
        throws DataException;

    /**
     * Takes separate up and down server UUID strings for one schedule id and returns an Object.
     */
    public Object updateServerUUID(int scheduleId, String serverUUIDUp, String serverUUIDDown)
        throws DataException;
    }
