/*
 * Holds task progress values that TaskProgressClient.updatePage sets directly on its
 * package-private fields, including the done flag, refresh timeout, auto-close flag and task type,
 * for the view to read through getters.
 */
package com.lansadex.content.client.http;

import java.util.Collection;

public class TaskProgressPage extends PortalPage {

    TaskProgressPage(String message) {
        super(message);
    }

    TaskProgressPage(TaskProgressClient client) {
        super(client);
    }

    public boolean isTaskDone() {
        return isDone;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public Collection getTaskItems() {
        return taskItems;
    }

    public boolean isAutoClose() {
        return isAutoClose;
    }

    public int getTaskType() {
        return taskType;
    }

    int taskType = -1;
    boolean isDone = false;
    boolean isAutoClose = false;
    int timeout = 0;
    String taskDescription = "";
    Collection taskItems = null;

    /**
     * The name length limit that TaskItemUiObject.getHtml passes to getShortName.
     */
    public static final int MAX_ITEM_NAME = 50;
}
