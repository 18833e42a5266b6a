/*
 * Starts a DeleteTask on a collection of items and reports its progress page by page. The factory
 * takes the session, the task items from the request and the "expire" flag, and the constructor
 * starts the task at once. Each updatePage builds a TaskProgressPage whose description depends on
 * expire and whose rows pair each item's name with its task status.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.DeleteTask;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteTaskProgressClient extends TaskProgressClient
{
    /**
     * The task starts during construction, so it can already be running when the factory sets
     * autoClose and taskType.
     */
    private DeleteTaskProgressClient(Application app, Collection items, boolean expire)
        throws ContentException
    {
        super(app, new DeleteTask(items, expire), items);
        this.expire = expire;
        task.start();
    }

    protected boolean updatePage() 
    {
        TaskProgressPage page = new TaskProgressPage(this);

        if(!super.updatePage(page))
            return false;

        try
        {
            if(expire)
            {
                page.taskDescription =
                    StringResource.get("DeleteTaskWithExpireProgressDescription");
            }
            else
            {
                page.taskDescription =
                    StringResource.get("DeleteTaskProgressDescription");
            }

            // The description is the delete-specific text, two spaces, then the general progress
            // text.
            page.taskDescription += "  " + StringResource.get("TaskProgressDescription");

            page.taskItems = new ArrayList(items.size());
            Iterator itemIter = items.iterator();
            // Results are matched to items by position. Example: with three items and one result,
            // the first item shows the status from that result and the other two show pending.
            Iterator resultIter = ((DeleteTask) task).getResults().iterator();

            while(itemIter.hasNext())
            {
                TaskItemUiObject uiItem = new TaskItemUiObject();
                Nameable item = (Nameable) itemIter.next();
                uiItem.name = item.getName();
                if(resultIter.hasNext())
                {
                    DeleteTask.Result result = (DeleteTask.Result) resultIter.next();
                    uiItem.status = getTaskExceptionResult(result.exception);
                }
                else
                {
                    uiItem.status = StringResource.get("TaskProgressItemPending");
                }
                // Each status is HTML-escaped before the page shows it.
                uiItem.status=HtmlText.escape(uiItem.status);
                page.taskItems.add(uiItem);
            }
        }
        catch(DataException e)
        {
            // The try block wraps the whole loop, so a DataException drops the remaining rows, but
            // the page is still kept and returned.
            ContentSystem.err.println("DeleteTaskProgressClient.updatePage(): Error obtaining item information");
            e.printStackTrace(ContentSystem.err);
        }  

        this.page = page;
        return true;
    }

    private boolean expire = false;

    protected final static DeleteTaskProgressFactory factory =
        new DeleteTaskProgressFactory();

    protected static class DeleteTaskProgressFactory extends TaskProgressFactory
    {
        public HttpClient createHttpClient(HttpServletRequest request,
                                       HttpServletResponse response)
            throws ContentException, DataException, DoesNotExistException, ContentSecurityException
        {
            Session session = getSession(request, response);
            Collection itemColl = getTaskItems(session, request);
            boolean expire = getBooleanParameter(request, "expire");
            DeleteTaskProgressClient client = new DeleteTaskProgressClient
                (new Application(session), itemColl, expire);
            client.autoClose = isAutoClose(request, response);
            client.taskType = DELETE_TASK;

            return client;
        }
    }
}
