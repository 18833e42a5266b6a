/*
 * Groups workflow operations for a site. It covers per-folder workflow templates (get, find,
 * create, test for one), per-content-item workflow items (get, create, claim), and checks of a
 * user's publish or edit permission.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Date;

public interface WorkflowToolbox {

    public WorkflowItemTemplate getWorkflowItemTemplate(final Folder folder) throws DataException;

    /**
     * The boolean chooses whether the search also looks at the folder's ancestors when the folder
     * itself has no template.
     */
    public WorkflowItemTemplate findWorkflowItemTemplate(final Folder folder,
            final boolean checkAncestors) throws DataException;

    public WorkflowItemTemplate createWorkflowItemTemplate(final Folder folder,
            final String workflowItemTemplateName) throws DataException;

    public boolean hasWorkflowItemTemplate(final Folder folder) throws DataException;

    public void checkWorkflowPublishPermission(final ContentItem contentItem)
            throws DataException;

    /**
     * The flag chooses whether a deleted workflow item may be returned; WorkflowUpdateTask passes
     * true.
     */
    public WorkflowItem getWorkflowItem(final ContentItem contentItem, final boolean includeDeleted)
            throws DataException;

    public WorkflowItem createWorkflowItem(final ContentItem contentItem, final String stageName,
            final String comment, final Date dueDate, final int priority,
            final String reminderTitle, final String reminderNote, final String reminderFrequency,
            final Account account) throws DataException;

    /**
     * Overloaded so permission can be checked from either the content item or its workflow item.
     */
    public boolean checkWorkflowEditPermission(final AccountUser user, final ContentItem contentItem)
            throws DataException;

    public boolean checkWorkflowEditPermission(final AccountUser user, final WorkflowItem workflowItem)
            throws DataException;

    public WorkflowItem claimWorkflowItem(final AccountUser user, final ContentItem contentItem)
            throws DataException;
}
