/*
 * Runs a publish task over a collection of items and shows per-item progress rows. The factory
 * builds the client from the request's session and items and sets auto-close and the task type,
 * and the constructor starts the task immediately. Each page update pairs items with results by
 * position. Items beyond the available results show as pending, and the rest show a status derived
 * from the result's exception.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.PublishTask;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
    Publish task progress http client.
 */
public class PublishTaskProgressClient extends TaskProgressClient {

    private PublishTaskProgressClient(Application app, Collection items) throws ContentException {
        super(app, new PublishTask(items), items);
        // Because the task starts during construction, it is already running before the factory
        // sets autoClose and taskType.
        task.start();
    }

    protected boolean updatePage() {
        TaskProgressPage page = new TaskProgressPage(this);
        if (!super.updatePage(page))
            return false;

        // Create task-specific UI
        page.taskDescription =
            (items.size() > 1) ? StringResource.get("PublishTaskProgressDescription") : StringResource.get("PublishTaskProgressSingleDescription");
        page.taskDescription = page.taskDescription + "  " + StringResource.get("TaskProgressDescription");
        page.taskItems = new ArrayList(items.size());
        Iterator itemIter = items.iterator();
        Iterator resultIter = ((PublishTask)task).getResults().iterator();
        while (itemIter.hasNext()) {
            TaskProgressClient.TaskItemUiObject uiItem = new TaskProgressClient.TaskItemUiObject();
            Folderable item = (Folderable)itemIter.next();

            try {
                // Obtain status
                uiItem.name = item.getPathName("/");
                if (resultIter.hasNext()) {
                    PublishTask.Result result = (PublishTask.Result)resultIter.next();
                    // The status text is derived from the result's exception by the inherited
                    // helper.
                    uiItem.status = getTaskExceptionResult(result.exception);
                }
                else {
                    uiItem.status = StringResource.get("TaskProgressItemPending");
                }
                // Every status here is plain text, so each one is escaped before it goes into the
                // page, whether pending or finished.
                uiItem.status = HtmlText.escape(uiItem.status);
                page.taskItems.add(uiItem);
            }
            catch (DataException e) {
                // An item whose path cannot be read is logged and left out, so there can be fewer
                // rows than items.
                ContentSystem.err.println("PublishTaskProgressClient.updatePage(): Error obtaining item information");
                e.printStackTrace(ContentSystem.err);
            }
        }

        // Save page
        this.page = page;
        return true;
    }

    protected static final PublishTaskProgressFactory factory = new PublishTaskProgressFactory();
    protected static class PublishTaskProgressFactory extends TaskProgressClient.TaskProgressFactory {
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, com.lansadex.content.data.error.DataException, DoesNotExistException, ContentSecurityException
        {
            Session session = getSession(request, response);
            Collection itemColl = getTaskItems(session, request);
            PublishTaskProgressClient client = new PublishTaskProgressClient(new Application(session), itemColl);
            // Copies the request's auto-close choice onto the client after the task has already
            // started.
            client.autoClose = isAutoClose(request, response);
            client.taskType = PUBLISH_TASK;
            return client;
        }
    }
}
