/*
 * Starts an ExpireTask on a collection of items and reports its progress page by page. The factory
 * takes the session and the task items from the request, and the constructor starts the task at
 * once. Each updatePage builds a TaskProgressPage with a description chosen by item count and one
 * row per item giving its status.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.ExpireTask;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExpireTaskProgressClient extends TaskProgressClient
{
    private ExpireTaskProgressClient(Application app, Collection items)
        throws ContentException
    {
        super(app, new ExpireTask(items), items);
        task.start();
    }

    protected boolean updatePage() 
    {
        TaskProgressPage page = new TaskProgressPage(this);
        
        if(!super.updatePage(page))
            return false;

        // More than one item picks the plural description; one item, or none, picks the
        // single-item text.
        page.taskDescription = (items.size() > 1) ?
                               StringResource.get("ExpireTaskProgressDescription"):
                               StringResource.get("ExpireTaskProgressSingleDescription");
        page.taskDescription += "  " + StringResource.get("TaskProgressDescription");

        page.taskItems = new ArrayList(items.size());
        Iterator itemIter = items.iterator();
        // Results are matched to items by position, and an item with no result yet is shown as
        // pending.
        Iterator resultIter = ((ExpireTask) task).getResults().iterator();
        
        while(itemIter.hasNext())
        {
            TaskItemUiObject uiItem = new TaskItemUiObject();
            Nameable item = (Nameable) itemIter.next();

            // The try block is inside the loop, so an item whose data cannot be read is left out
            // and the loop goes on with the next item.
            try
            {
                uiItem.name = item.getName();
                
                if(resultIter.hasNext())
                {
                    ExpireTask.Result result = (ExpireTask.Result) resultIter.next();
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
            catch(DataException e)
            {
                ContentSystem.err.println("ExpireTaskProgressClient.updatePage(): Error obtaining item information");
                e.printStackTrace(ContentSystem.err);
            }  
        }

        this.page = page;
        return true;
    }

    protected final static ExpireTaskProgressFactory factory =
        new ExpireTaskProgressFactory();

    protected static class ExpireTaskProgressFactory extends TaskProgressFactory
    {
        public HttpClient createHttpClient(HttpServletRequest request,
                                           HttpServletResponse response)
            throws ContentException, DataException, DoesNotExistException, ContentSecurityException
        {
            Session session = getSession(request, response);
            Collection itemColl = getTaskItems(session, request);
            ExpireTaskProgressClient client = new ExpireTaskProgressClient(new Application(session), itemColl);
            client.autoClose = isAutoClose(request, response);
            // taskType and autoClose are set after the constructor has already started the task.
            client.taskType = EXPIRE_TASK;

            return client;
        }
    }
}
