package com.lansadex.content.client.http;

import com.lansadex.content.app.ContentItemEdits;

/**
 * Display page interface for CreateWorkflowInstanceClient
 */
public class CreateWorkflowInstancePage extends PortalPage
{
    /**
     * Create page with error message
     */
    CreateWorkflowInstancePage(String message)
    {
        super(message);
    }

    /**
     * Create page from a CreateWorkflowInstanceClient
     */
    CreateWorkflowInstancePage(CreateWorkflowInstanceClient client)
    {
        super(client);
    }

    public String getSubject()
    {
        return subject;
    }

    public String getComments()
    {
        return comments;
    }

    public String getProcessDefinitionId()
    {
        return processDefinitionId;
    }

    public String getAssigneeNames()
    {
        return assigneeNames;
    }

    public ContentItemEdits.DateProperty getProcessDueDate()
    {
        return processDueDate;
    }

    public String getActivityName()
    {
        return activityName;
    }

    /**
     * Get the selected next in line assignee IDs, one for each selected content item
     */
    public String getSelectedNextAssigneeId()
    {
        return selectedNextAssigneeId;
    }

    /**
     * Get the selected next in line assignee class IDs, one for each selected content item
     */
    public String getSelectedNextAssigneeClassId()
    {
        return selectedNextAssigneeClassId;
    }

    /**
     * Get the selected next in line assignee display names, one for each selected content item
     */
    public String getSelectedNextAssigneeName()
    {
        return selectedNextAssigneeName;
    }

    /**
     * Returns if the user can change the assignments of next in the line assignees
     */
    public boolean showChangeAssignmentButton()
    {
        // Backed by canReassign, which is false unless the client sets it.
        return canReassign;
    }

    public String getAvailableUserSelect()
    {
        return availableUserSelect;
    }

    public String getContentItemNames()
    {
        return contentItemNames;
    }

    public String getContentItemPickerParams()
    {
        return contentItemPickerParams;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getProgressBarHTML()
    {
        return progressBarHTML;
    }

    /**
     * Fields start as empty strings rather than null so a page built from only an error message
     * can still be rendered without null checks.
     */
    String subject = "";
    String comments = "";
    String processDefinitionId = "";
    String activityName = "";
    /**
     * Left null until the client fills it; callers of getProcessDueDate must handle a missing due
     * date.
     */
    ContentItemEdits.DateProperty processDueDate;
    String selectedNextAssigneeId = "";
    String selectedNextAssigneeClassId = "";
    String selectedNextAssigneeName = "";
    String availableUserSelect = "";
    String contentItemNames = "";
    String assigneeNames = "";
    String contentItemPickerParams = "";
    boolean canReassign = false;
    /**
     * Priority defaults to 1 when the client does not set one.
     */
    int priority = 1;
    /**
     * Unlike the string fields this stays null, so a page with no progress bar returns null from
     * getProgressBarHTML.
     */
    String progressBarHTML = null;
}
