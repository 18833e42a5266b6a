/*
 * Describes a named, folder-held, site-bound scheduled operation that applies to a set of item ids
 * between a begin date and an end date, repeating by its Recurrence. The kind of operation is an
 * int from OperationTypes, stored through getOperationType and setOperationType. The last and next
 * operation dates track progress, while enable and expire switch its state. copy takes another
 * item as its source.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.util.DeeplyCloneable;

import java.util.Date;
import java.util.Set;

public interface ScheduleItem extends Unique, Comparable, Nameable, Editable, Folderable, DeeplyCloneable, Siteable {
    void copy(ScheduleItem source) throws DataException;

    String getDescription() throws DataException;

    void setDescription(String description) throws DataException;

    Set getItemIds() throws DataException;

    void setItemIds(Set itemIds) throws DataException;

    Date getBeginDate() throws DataException;

    void setBeginDate(Date beginDate) throws DataException;

    Date getEndDate() throws DataException;

    void setEndDate(Date endDate) throws DataException;

    /**
     * Unlike the begin, end and next-operation getters, this one declares no DataException.
     */
    Date getLastOperationDate();

    void setLastOperationDate(Date lastOperationDate) throws DataException;

    Date getNextOperationDate() throws DataException;

    void enable(boolean enabled) throws DataException;

    void expire(boolean expired) throws DataException;

    boolean isEnabled() throws DataException;

    boolean isExpired() throws DataException;

    Recurrence getRecurrence() throws DataException;

    boolean isValid() throws DataException;

    int getOperationType();

    void setOperationType(int operationType);

    /**
     * Takes both the old and the new server UUID and returns a boolean result.
     */
    boolean setServerUUID(String oldUUID, String newUUID);

    String getServerUUID();

    /**
     * PUBLISH 0 and EXPIRE 1 run consecutively from zero, and length, 2, counts them, so the
     * values can index an array of that size.
     */
    public static final class OperationTypes {
        public static final int PUBLISH = 0;
        public static final int EXPIRE = 1;
        public static final int length = 2;

        public OperationTypes() {
        }
    }
}
