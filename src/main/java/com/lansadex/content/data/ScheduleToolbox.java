/*
 * Creates schedule items and returns them as raw Sets. It can return every item, the active ones,
 * or those tied to an item id, optionally narrowed to an operation type from
 * ScheduleItem.OperationTypes. The name lookup returns a single item.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Set;

public interface ScheduleToolbox {
    ScheduleItem createScheduleItem() throws DataException;

    Set getAllScheduleItems() throws DataException;

    Set getActiveScheduleItems() throws DataException;

    Set getScheduleItemsByItemId(Unique.Id itemId) throws DataException;

    Set getScheduleItemsByItemId(Unique.Id itemId, int operationType) throws DataException;

    ScheduleItem getScheduleItemsByName(String name) throws DataException;
}
