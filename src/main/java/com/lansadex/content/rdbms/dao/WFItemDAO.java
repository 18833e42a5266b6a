package com.lansadex.content.rdbms.dao;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A workflow item (item type 13, PCSWFITEMS): the content item in a workflow, its activity and
 * stage, and its assignees (PCSWFITEMASSIGNEES).
 */
public class WFItemDAO extends DirectoryContentDAO {

    private ContentItemDAO content;
    private String wfActivityId;
    private String wfProcessId;
    private Date dueDate;
    private String stage;
    /**
     * Holds AccountDAOs in no particular order.
     */
    private Set assignees = new HashSet();

    public WFItemDAO(int id) {
        super(id);
    }

    public ContentItemDAO getContent() { return content; }

    /**
     * Returns -1 when no content is set.
     */
    public int getContentId() {
        return content == null ? -1 : content.getId();
    }

    /**
     * Sets the content item of the given id; a missing one throws JDOObjectNotFoundException.
     */
    public void setContentId(int contentId) {
        // The item at that id must be a ContentItemDAO, or the cast throws ClassCastException.
        content = (ContentItemDAO) DirectoryItemDAO.getObject(getPersistenceManager(), new DirectoryContentDAO.Id(contentId));
    }

    /**
     * The assigned accounts (AccountDAO).
     */
    public Collection getAssignees() {
        // Returns the live set, not a copy. Changes made by the caller change the assignees.
        return assignees;
    }

    /**
     * Assigns the accounts of the given ids (Integer).
     */
    public void setAssigneeIds(Set ids) {
        // Cleared first, so the ids replace the assignees rather than add to them. A failing
        // lookup leaves only the ids before it.
        assignees.clear();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            // Every element must be an Integer. A null throws NullPointerException, and any other
            // type throws ClassCastException.
            int id = ((Integer) it.next()).intValue();
            assignees.add(DirectoryItemDAO.getObject(getPersistenceManager(), new DirectoryContentDAO.Id(id)));
        }
    }

    public String getWfActivityId() { return wfActivityId; }
    public void setWfActivityId(String wfActivityId) { this.wfActivityId = wfActivityId; }
    public String getWfProcessId() { return wfProcessId; }
    public void setWfProcessId(String wfProcessId) { this.wfProcessId = wfProcessId; }
    public Date getDueDate() { return dueDate; }
    public void setDueDate(Date dueDate) { this.dueDate = dueDate; }
    public String getStage() { return stage; }
    public void setStage(String stage) { this.stage = stage; }
}
