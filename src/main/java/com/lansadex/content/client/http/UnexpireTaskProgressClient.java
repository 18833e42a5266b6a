package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.UnexpireTask;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This client manages the progress of a task
 * to unexpire a collection of items.
 * It delegates the work to an internal UnexpireTask
 * and displays the current progress of the work.
 * @see com.lansadex.content.publish.UnexpireTask
 */
public class UnexpireTaskProgressClient extends TaskProgressClient {

    ////////////////////////////////////////
    // Construction and creation methods
    ///////////////////////////////////////

    /**
     * Constructs the Client and
     * immediately starts the work needed
     * to unexpire the items.
     * @param app
     * @param items
     * @throws ContentException
     */
    private UnexpireTaskProgressClient(Application app, 
                                 Collection items) throws ContentException {
        // The task is built over the same collection that updatePage later walks, so results line
        // up with items by position.
        super(app, new UnexpireTask(items), items);
        // Work begins as soon as the client exists; no separate action starts it.
        task.start();
    }


    ////////////////////////////////////////
    // Output Support methods
    ///////////////////////////////////////

    /**
     * Prepares the page with information
     * about the progress of the task for
     * output to the UI.
     * @return true if the page needs to be updated.
     */
    protected boolean updatePage(){

        TaskProgressPage pge = new TaskProgressPage(this);
        
        // The base class decides whether a refresh is needed; if it says no, the previous page is
        // kept.
        if(!super.updatePage(pge))
            return false;
            
        // set description
        pge.taskDescription = 
            (items.size() > 1 ? StringResource.get("UnexpireTaskProgressDescription") :
                                StringResource.get("UnexpireTaskProgressSingleDescription"));
        pge.taskDescription += "  " + StringResource.get("TaskProgressDescription");
                                
        // copy task items into page
        pge.taskItems = new ArrayList(items.size());
        Iterator itemIter = items.iterator();
        // Results come back in item order; when there are fewer results than items, the later
        // items are still pending.
        Iterator resultIter = ((UnexpireTask) task).getResults().iterator();
        while(itemIter.hasNext()) {
            TaskItemUiObject uiItem = new TaskItemUiObject();
            Nameable item = (Nameable) itemIter.next();
            try {
                uiItem.name = item.getName();
                if(resultIter.hasNext()) {
                    UnexpireTask.Result r = (UnexpireTask.Result) resultIter.next();
                    uiItem.status = getTaskExceptionResult(r.exception);
                } else {
                    uiItem.status = StringResource.get("TaskProgressItemPending");
                }
                // Escaped because a status can contain exception text that would be written into
                // HTML.
                uiItem.status = HtmlText.escape(uiItem.status);
                pge.taskItems.add(uiItem);
            }
            catch (DataException e) {
                // An item whose name cannot be read is left out of the page instead of failing the
                // whole update.
                ContentSystem.err.println("UnexpireTaskProgressClient.updatePage(): Error obtaining item information");
                e.printStackTrace(ContentSystem.err);
            }
        }

        // set page        
        this.page = pge;

        return true;
    }


    ////////////////////////////////////////
    // Factory Support
    ///////////////////////////////////////
    
    /** The factory used to
     * create unexpire task progress clients.
     */
    protected static final UnexpireTaskProgressFactory factory =
            new UnexpireTaskProgressFactory();

    /**
     * Concrete implementation of {@link TaskProgressFactory}.
     */
    protected static class UnexpireTaskProgressFactory extends
            TaskProgressFactory
    {
        /**
         * Creates an instance of {@link UnexpireTaskProgressClient}.
         *
         * @return an <CODE>HttpClient</CODE> instance.
         */
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
            throws ContentException, DataException,
                   DoesNotExistException, ContentSecurityException
        {
            
            Session session = getSession(request, response);
            Collection itemColl = TaskProgressFactory.getTaskItems(session, request);
            UnexpireTaskProgressClient client = 
                new UnexpireTaskProgressClient(new Application(session), itemColl);
            client.autoClose = isAutoClose(request, response);
            client.taskType = UNEXPIRE_TASK;
            return client;
        }
    } /* END class UnexpireTaskProgressFactory */
}
