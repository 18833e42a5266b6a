/*
 * Page model for the stage-override screen: WorkflowStageClient.updatePage fills in the current
 * activity id, the ActivityInfo rows and whether override is disabled, and the getters return
 * them.
 */
package com.lansadex.content.client.http;

import java.util.List;

public class WorkflowStagePage extends EditorPage
{
    WorkflowStagePage(String message)
    {
        super(message);
    }

    WorkflowStagePage(WorkflowStageClient client)
    {
        super(client);
    }

    public String getCurrentActivityId()
    {
        return currentActivityId;
    }

    public List getActivities()
    {
        return activities;
    }

    public boolean isOverrideDisabled()
    {
        return disableOverride;
    }

    String currentActivityId = null;

    boolean disableOverride = false;

    /**
     * Null when the process had no activities.
     */
    List activities = null;
}
