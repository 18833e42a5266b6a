/*
 * Base client for pages that show the progress of a background content task. getTaskProgressPage
 * picks a subclass factory from the "task" parameter, falling back to a factory whose
 * createHttpClient always throws. executeActions keeps the auto-close checkbox in step with a
 * portlet setting for publish, copy, delete, expire and unexpire tasks, then defers to the base.
 * updatePage copies the done flag, timeout, auto-close flag and task type onto a TaskProgressPage.
 * Subclasses can use getTaskExceptionResult and TaskItemUiObject to build a status row for each
 * item.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.task.ContentTask;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TaskProgressClient extends PortalClient {
    protected TaskProgressClient(Application application, ContentTask task, Collection items) {
        super(application);
        this.task = task;
        this.items = items;
    }

    public static TaskProgressPage getTaskProgressPage(HttpServletRequest request, HttpServletResponse response) {

        TaskProgressFactory factory = null;
        // A missing "task" parameter reads as -1, which, like any unknown value, falls to the base
        // factory. For example, task=2 selects the copy factory.
        int task = HttpClient.getIntParameter(request, "task", -1);
        switch (task) {
            case PUBLISH_TASK:
                factory = PublishTaskProgressClient.factory;
                break;
            case PREVIEW_TASK:
                factory = PreviewTaskProgressClient.factory;
                break;
            case COPY_TASK:
                factory = CopyTaskProgressClient.factory;
                break;
            case DELETE_TASK:
                factory = DeleteTaskProgressClient.factory;
                break;
            case EXPIRE_TASK:
                factory = ExpireTaskProgressClient.factory;
                break;
            case UNEXPIRE_TASK:
                factory = UnexpireTaskProgressClient.factory;
                break;
            default:
                factory = TaskProgressClient.factory;
                break;
        }
        return (TaskProgressPage) PortalClient.getHttpPage(factory, request, response);
    }

    /**
     * The match ignores case, so "TRUE" counts. A null or any other value gives false.
     */
    protected static boolean isAutoClose(HttpServletRequest request, HttpServletResponse response) {
        // Autoclose setting is stored as a portlet setting.
        IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
        IPortletRequest portletRequest = portletContext.getRequest();
        String autoCloseSetting = portletRequest.getSettingValue(SettingType.Portlet, "PCSTaskProgressAutoClose");
        if (autoCloseSetting != null) {
            if (autoCloseSetting.toLowerCase().equals("true")) {
                return true;
            }
        }
        return false;
    }

    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Preview tasks and unknown types skip the checkbox handling. The listed cases fall
            // through into default, which only breaks.
            switch (taskType) {
                case PUBLISH_TASK:
                case COPY_TASK:
                case DELETE_TASK:
                case EXPIRE_TASK:
                case UNEXPIRE_TASK: {
                    // If the autoclose checkbox is present, autoclose is on.
                    boolean newAutoClose = request.getParameter("autoclose") != null;
                    // The portlet setting is written only when the value changes. It is stored as
                    // the string "true" or "false", which isAutoClose reads back.
                    if (autoClose != newAutoClose) {
                        // Update the autoClose state portlet instance preference.
                        IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
                        IPortletResponse portletResponse = portletContext.getResponse();
                        portletResponse.setSettingValue(SettingType.Portlet, "PCSTaskProgressAutoClose", ("" + newAutoClose));
                        autoClose = newAutoClose;
                    }
                }
                default: {
                    break;
                }
            }

            return super.executeActions(request, response);
        }
        catch (Exception e) {
            message = StringResource.get("TaskProgressItemFailure");
            LOG.error(e.getMessage(), e);
            return true;
        }
    }

    protected boolean updatePage(TaskProgressPage page) {
        if (!super.updatePage(page)) {
            return false;
        }

        page.isAutoClose = autoClose;
        page.isDone = task.isDone();
        // The refresh timeout in milliseconds comes from the TaskProgressTimeoutMillis property,
        // or 3000 when it is not set.
        page.timeout = ContentSystem.getIntProperty("TaskProgressTimeoutMillis", DEFAULT_TIMEOUT);
        page.taskType = taskType;
        return true;
    }

    /**
     * Returns the success text for null. A content or security exception that has a user message
     * returns that message. Anything else returns the generic failure text and is logged with its
     * stack trace.
     */
    protected String getTaskExceptionResult(Throwable taskException) {
        String result;
        if (taskException == null) {
            result = StringResource.get("TaskProgressItemSuccess");
        }
        else if (taskException instanceof ContentException &&
                 ((ContentException) taskException).hasUserMessage()) {
            result = taskException.getMessage();
        }
        else if (taskException instanceof ContentSecurityException &&
                 ((ContentSecurityException) taskException).hasUserMessage()) {
            result = taskException.getMessage();
        }
        else {
            result = StringResource.get("TaskProgressItemFailure");

            // only log the stack trace for exceptions without a user message
            LOG.error(taskException.getMessage(), taskException);
        }
        return result;
    }

    protected static class TaskProgressFactory extends PortalClientFactory {
        public HttpPage createHttpPage(String message) {
            return new TaskProgressPage(message);
        }

        /**
         * Reached when getTaskProgressPage falls back to this default factory for an unrecognised
         * task type.
         */
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
            throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
            throw new DoesNotExistException(
                "TaskProgressFactory.createHttpClient(): Could not resolve requested task into an implemented task",
                "TaskProgressTaskError",
                null);
        }

        public boolean forceRefresh() {
            return true;
        }

        /**
         * Splits "iid" on commas and looks each id up as either a UId or a UUID, keeping the
         * order. For example, "a,b" yields two objects in that order.
         */
        protected static Collection getTaskItems(Session session, HttpServletRequest request) throws DataException {
            Site site = session.getSite();
            String iid = PortalClient.getStringParameter(request, "iid");
            ArrayList itemIds = HttpClient.split(iid, ',');
            List itemList = new ArrayList(itemIds.size());
            Iterator iter = itemIds.iterator();

            while (iter.hasNext()) {
                String itemId = (String) iter.next();
                DataAccessHelper helper = new DataAccessHelper(site);
                itemList.add(helper.getObjectByUIdOrUUID(itemId));
            }

            return itemList;
        }
    }

    protected static final TaskProgressFactory factory = new TaskProgressFactory();

    protected ContentTask task = null;
    protected Collection items = null;
    protected boolean autoClose = false;
    /**
     * -1 matches none of the task constants, so executeActions skips the auto-close handling for
     * it.
     */
    protected int taskType = -1;
    private final static Log LOG = LogFactory.getLog(TaskProgressClient.class);

    public static final int PUBLISH_TASK = 0;
    public static final int PREVIEW_TASK = 1;
    public static final int COPY_TASK = 2;
    public static final int DELETE_TASK = 3;
    public static final int EXPIRE_TASK = 4;
    public static final int UNEXPIRE_TASK = 5;

    public static final int DEFAULT_TIMEOUT = 3000;

    public static class TaskItemUiObject {
        public String name = "";
        public String status = "";

        public String getHtml(int rowNum) {
            StringBuffer htmlBuf = new StringBuffer(1024);

            // Alternates the row shading: even rows such as row 0 use listItemTwoBg, and odd rows
            // such as row 1 use listItemOneBg.
            String shadeClass = ((rowNum % 2) == 0) ? "listItemTwoBg" : "listItemOneBg";

            htmlBuf.append("<tr class='").append(shadeClass).append("'>");

            htmlBuf.append("<td height='20' class='listText' nowrap width='30%'>");
            // The name is shortened to at most MAX_ITEM_NAME characters. The status is appended as
            // given, so it may carry HTML.
            htmlBuf.append(TaskProgressPage.getShortName(name, TaskProgressPage.MAX_ITEM_NAME)).append(
                "</td>");

            htmlBuf.append("<td height='20' class='listText' align='left' width='70%'>");
            htmlBuf.append(status);
            htmlBuf.append("</td>");

            htmlBuf.append("</tr>");

            return htmlBuf.toString();
        }
    }
}
