/*
 * Declares a content item's place in a workflow: its item, accounts, current stage and due date,
 * plus completion state. Its actions start the workflow at a named stage with reminder settings,
 * approve or reject with a comment, claim the item, or force a stage change.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Date;
import java.util.List;

public interface WorkflowItem extends Editable, Unique, Externalizable {

    public ContentItem getContentItem() throws DataException;

    public List getAccounts() throws DataException;

    public WorkflowStageItem getStage() throws DataException;

    /**
     * The flag controls whether fields are ignored when the stage is forced.
     */
    public void overrideStage(final String stageName, final boolean ignoreFields)
            throws DataException;

    public Date getDueDate();

    public void approve(final String comment) throws DataException;

    public void reject(final String comment) throws DataException;

    public void claim() throws DataException;

    public boolean isComplete();

    public void start(final String stageName, final String comment, final Date dueDate,
            final int priority, final String reminderTitle, final String reminderNote,
            final String reminderFrequency, final Account account) throws DataException;
}
