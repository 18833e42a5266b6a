/*
 * Runs a preview task over a collection of items and shows its progress as one status row per
 * item. The factory builds the client from the request's session and task items, and the
 * constructor starts the task, so results build up while pages are rebuilt. Each page update pairs
 * items with results by position. Items beyond the last available result show as pending. A
 * finished result becomes a preview link, a cannot-preview notice, or an escaped error message.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.PreviewTask;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
    Preview task progress http client.
 */
public class PreviewTaskProgressClient extends TaskProgressClient {

    private PreviewTaskProgressClient(Application app, Collection items) throws ContentException {
        // The task starts here, before the factory sets taskType, and its family is cleared before
        // it starts.
        super(app, new PreviewTask(items), items);
        ((PreviewTask)task).setFamily(null);
        task.start();
    }

    protected boolean updatePage() {
        TaskProgressPage page = new TaskProgressPage(this);
        // If the base page update fails, nothing task-specific is built and the previously saved
        // page is kept.
        if (!super.updatePage(page))
            return false;

        // Create task-specific UI
        page.taskDescription = StringResource.get("PreviewTaskProgressDescription") + "  " + StringResource.get("TaskProgressDescription");
        page.taskItems = new ArrayList(items.size());
        Iterator itemIter = items.iterator();
        // Items and results are walked in parallel, so the nth result belongs to the nth item. A
        // result list shorter than the item list leaves the remaining items pending.
        Iterator resultIter = ((PreviewTask)task).getResults().iterator();
        while (itemIter.hasNext()) {
            TaskProgressClient.TaskItemUiObject uiItem = new TaskProgressClient.TaskItemUiObject();
            Nameable item = (Nameable)itemIter.next();

            try {
                // Obtain status
                uiItem.name = item.getName();
                if (resultIter.hasNext()) {
                    PreviewTask.Result result = (PreviewTask.Result)resultIter.next();
                    if (result.exception == null) {
                        // Handle success
                        if (result.url == null) {
                            // A result with no exception and no URL gets the cannot-preview text
                            // instead of a link.
                            uiItem.status = StringResource.get("PreviewTaskProgressCannotPreview");
                        }
                        else {
                            // Create a link to the generated URL, so the user can preview the content
                            String previewUrl = result.url.toString();
                            String param = ((previewUrl.indexOf('?') == -1) ? '?' : '&') + "fbr=" + new Date().getTime();
                            // The window name includes the item's unique id, so each item previews
                            // in its own window. This status is raw HTML, so the address is escaped
                            // for the script string instead of as plain text.
                            uiItem.status = "<a href='#' onClick='window.open(PCSURL(\"" + HtmlText.escape(JavaScript.encodeURL(previewUrl + param)) + "\"), \"preview_" +
                                            ((Unique)item).getUniqueId().uniqueString() + "\")'>" +
                                            StringResource.get("PreviewTaskProgressSuccess") + "</a>";
                        }
                    }
                    else {
                        // Show the exception's user message if it has one, otherwise a generic failure message
                        if ((result.exception instanceof ContentException) && ((ContentException)result.exception).hasUserMessage())
                            uiItem.status = result.exception.getMessage();
                        else
                            uiItem.status = StringResource.get("TaskProgressItemFailure");
                        // Only the error text is escaped, because it is plain text placed into a
                        // status that may otherwise hold raw HTML.
                        uiItem.status = HtmlText.escape(uiItem.status);
                    }
                }
                else {
                    // There is no result yet for this position.
                    uiItem.status = HtmlText.escape(StringResource.get("TaskProgressItemPending"));
                }
                page.taskItems.add(uiItem);
            }
            catch (DataException e) {
                // An item whose details cannot be read is logged and left out, so the page can
                // show fewer rows than there are items.
                ContentSystem.err.println("PreviewTaskProgressClient.updatePage(): Error obtaining item information");
                e.printStackTrace(ContentSystem.err);
            }
        }

        // Save page
        this.page = page;
        return true;
    }

    protected static final PreviewTaskProgressFactory factory = new PreviewTaskProgressFactory();
    protected static class PreviewTaskProgressFactory extends TaskProgressClient.TaskProgressFactory {
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, com.lansadex.content.data.error.DataException, DoesNotExistException, ContentSecurityException
        {
            // Builds the client from the request, and constructing it already starts the preview
            // task.
            Session session = getSession(request, response);
            Collection itemColl = getTaskItems(session, request);
            PreviewTaskProgressClient client = new PreviewTaskProgressClient(new Application(session), itemColl);
            client.taskType = PREVIEW_TASK;
            return client;
        }
    }
}
