/*
 * Represents a workflow item stored as directory content in the workflow system folder and tied to
 * one content item, with its assignees, stage, due date, activity id and external process id. The
 * constructors fix the directory item type, and the int-id ones also set the folder. assignToDAO
 * and assignFromDAO copy the fields to and from a WFItemDAO after the superclass has handled the
 * directory part. validate() checks placement, type and the content id before delegating upward.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.rdbms.dao.AccountDAO;
import com.lansadex.content.rdbms.dao.WFItemDAO;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A content type (extends directory content)
 * that is used as a workflow item. It lives in the workflow folder
 * and is associated with a single content item.
 */
public class DbWorkflowItem
    extends DbDirectoryContent
{
    /**content id the workflow item is associated with*/
    public int contentId;

    /**a collection of assignee ids*/
    public Set assigneeIds = new HashSet();

    public String currentStage;

    public Date dueDate;

    /**
     * Defaults to 1; none of the DAO copies or comparisons in this class read or write it.
     */
    public int priority = 1;

    public String currentWfactivityId;

    /**id of the external workflow process*/
    public String wfprocessId;


    public DbWorkflowItem()
    {
        this(-1);
    }


    public DbWorkflowItem(int directoryId)
    {
        super (directoryId, DbDirectoryItem.Types.WORKFLOW_ITEM);
        // Places every item built from an id in the workflow folder, which validate() requires.
        directoryItem.folderId = RdbmsApi.SystemIds.WORKFLOW_FOLDER;
    }


    public DbWorkflowItem(DbDirectoryItem dbItem)
    {
        // Keeps the given directory item as is, including its folder, so validate() fails if that
        // item is not in the workflow folder.
        super (dbItem);
    }


    public boolean equalsDbObject(DbWorkflowItem otherDbObject)
    {
        // Assignee sets match when each contains the other, so order is irrelevant; priority is
        // not compared, and a null argument yields false.
        return (otherDbObject != null &&
            otherDbObject.contentId == contentId &&
            otherDbObject.assigneeIds.containsAll(this.assigneeIds) &&
            assigneeIds.containsAll(otherDbObject.assigneeIds) &&
            nullEquals(otherDbObject.currentStage,currentStage) &&
            nullEquals(otherDbObject.dueDate,dueDate) &&
            nullEquals(otherDbObject.currentWfactivityId,currentWfactivityId)&&
            nullEquals(otherDbObject.wfprocessId,wfprocessId));
    }


    private boolean nullEquals(Object obj1, Object obj2)
    {
        // True when both are null or obj1.equals(obj2); a null obj1 with a non-null obj2 gives
        // false.
        return (obj1 == null && obj2 == null ) ||
               (obj1 != null && obj1.equals(obj2));
    }


    public void assignToDAO(Object dao, DAOContext context)
        throws Exception
    {
        // The superclass writes the directory fields first; the dao must be a WFItemDAO or the
        // cast throws.
        super.assignToDAO(dao, context);
        WFItemDAO itemDAO = (WFItemDAO) dao;

        itemDAO.setWfActivityId(currentWfactivityId);
        itemDAO.setDueDate(dueDate);
        itemDAO.setStage(currentStage);
        itemDAO.setWfProcessId(wfprocessId);

        // This check runs after the activity id, date, stage and process id are already on the
        // DAO, so a rejected item leaves those set.
        if (contentId == -1)
        {
            throw new DataDatabaseException("Invalid content id"+contentId);
        }
        itemDAO.setContentId(contentId);

        itemDAO.setAssigneeIds(assigneeIds);
    }


    public void assignFromDAO(Object dao, DAOContext context)
        throws Exception
    {
        super.assignFromDAO (dao, context);
        WFItemDAO itemDAO = (WFItemDAO) dao;

        this.currentWfactivityId = itemDAO.getWfActivityId();
        this.dueDate = itemDAO.getDueDate();
        this.currentStage =  itemDAO.getStage();
        this.wfprocessId = itemDAO.getWfProcessId();

        this.contentId = itemDAO.getContentId();
        // A stored content id of -1 is treated as a missing content item.
        if(contentId == -1)
        {
            throw new DataItemIdNotFoundException(contentId);
        }

        //assignees
        Collection accountDAOs = itemDAO.getAssignees();
        // A fresh set replaces the old one, so assignees from earlier state never linger; each
        // AccountDAO id is boxed as an Integer, the element type the assignee comparisons see.
        this.assigneeIds = new HashSet();
        Iterator iter = accountDAOs.iterator();
        while (iter.hasNext())
        {
            AccountDAO accDAO = (AccountDAO)iter.next();
            assigneeIds.add(new Integer(accDAO.getId()));
        }
    }


    public void validate()
        throws IllegalArgumentException
    {
        if (!VALIDATE) { return; }

        // Checks run in the order folder, type, content id, then the superclass, so the first
        // failing rule decides the message.
        if (directoryItem.folderId != RdbmsApi.SystemIds.WORKFLOW_FOLDER)
        {
            throw new IllegalArgumentException(
                "directoryItem.folderId != RdbmsApi.SystemIds.WORKFLOW_FOLDER: "+
                    "this=" + this);
        }
        if (directoryItem.itemType !=
            DbDirectoryItem.Types.WORKFLOW_ITEM)
        {
            throw new IllegalArgumentException(
                "directoryItem.itemType != DbDirectoryItem.Types.WORKFLOW_ITEM: "+
                    "this=" + this);
        }
        if (! validId(contentId))
        {
            throw new IllegalArgumentException("Invalid contentId: this=" +this);
        }
        super.validate();
    }
    public void validate(DbObject expectedObject)
        throws IllegalArgumentException
    {
        super.validate(expectedObject);
        DbWorkflowItem expected = (DbWorkflowItem) expectedObject;
        if (contentId != expected.contentId)
        {
            throw new IllegalArgumentException(
                "contentId != expected.contentId: this=" + this +
                    ", expected=" + expected);
        }
        // Uses Set.equals, which like the containsAll pair in equalsDbObject ignores order.
        if (! assigneeIds.equals(expected.assigneeIds))
        {
            throw new IllegalArgumentException(
                "assigneeIds != expected.assigneeIds: this=" + this +
                    ", expected=" + expected);
        }
         if (! equal(currentStage, expected.currentStage))
        {
            throw new IllegalArgumentException(
                "currentStage != expected.currentStage: this=" + this +
                    ", expected=" + expected);
        }
        if (! equal(dueDate, expected.dueDate))
        {
            throw new IllegalArgumentException(
                "dueDate != expected.dueDate: this=" + this +
                        ", expected=" + expected);
        }
        if (! equal(currentWfactivityId, expected.currentWfactivityId))
        {
            throw new IllegalArgumentException(
                "currentWfactivityId != expected.currentWfactivityId: " +
                    "this=" + this + ", expected=" + expected);
        }
        if (! equal(wfprocessId, expected.wfprocessId))
        {
            throw new IllegalArgumentException(
                "wfprocessId != expected.wfprocessId: this=" + this +
                    ", expected=" + expected);
        }
    }
}
