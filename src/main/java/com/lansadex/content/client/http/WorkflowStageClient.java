/*
 * Drives the screen that moves a content item's running workflow to another stage. The factory
 * builds a client from the request parameter ciid. The constructor finds the item's workflow item
 * and records its external process id, then loads each activity of that process with its assignees
 * and remembers the running one. updateState takes the submitted stage and assignToMe flag,
 * executeActions runs overrideActivity on finish and then closes, and updatePage copies the
 * activities, the selection and the WORKFLOW_JUMP permission result into a WorkflowStagePage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotLockedException;
import com.lansadex.content.data.external.WorkflowServerApi;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.workflow.enactment.WfActivities;
import com.lansadex.workflow.enactment.WfActivity;
import com.lansadex.workflow.enactment.WfAssignment;
import com.lansadex.workflow.enactment.WfAssignments;
import com.lansadex.workflow.enactment.WfExecutionObject;
import com.lansadex.workflow.enactment.WfProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowStageClient extends PortalClient
{

    /**
     * One row of the stage list: the activity name, its assignee names joined with ", ", and the
     * activity id as a string.
     */
    public static class ActivityInfo
    {
        public ActivityInfo(String name, String assignments, String id)
        {
            this.name = name;
            this.assignments = assignments;
            this.id = id;
        }

        public String name = null;

        public String assignments = null;

        public String id = null;
    }

    WorkflowStageClient(Session _session, String _contentItemId)
            throws DataException, ContentSecurityException
    {
        super(new Application(_session));

        WorkflowToolbox workflowToolbox = _session.getSite()
                .getWorkflowToolbox();

        contentItem = (ContentItem) _session.getSite().getUniqueObject(
                _session.getSite().makeUniqueId(_contentItemId));

        WorkflowItem workflowItem = workflowToolbox.getWorkflowItem(
                contentItem, false);
        // A client can only be built for an item whose workflow item exists; otherwise
        // construction fails with WorkflowItemNotRunning.
        if (null == workflowItem)
        {
            throw new DataException("WorkflowItemNotRunning", null);
        }

        processInstanceId = workflowItem.getExternalId().toString();

        // Must run after contentItem and processInstanceId are set, because it reads the process
        // through that id and checks permission on that item.
        initProcessInfo();
    }

    public static WorkflowStagePage getWorkflowStagePage(
            HttpServletRequest request, HttpServletResponse response)
    {
        return (WorkflowStagePage) getHttpPage(factory, request, response);
    }

    private void initProcessInfo() throws DataException
    {
        WorkflowServerApi api = new WorkflowServerApi(session.getSite());

        WfProcess processInstance = api
                .getWfProcess(processInstanceId);

        WfActivities activities = processInstance.getActivities();
        // With no activities, activitiesInfo stays null and the page receives a null list.
        if (activities != null && activities.size() > 0)
        {
            activitiesInfo = new ArrayList(activities.size());

            // Display order is 1-based, so the index runs from 1 to size inclusive and rows come
            // out in display order.
            for (int i = 1; i <= activities.size(); ++i)
            {
                WfActivity activity = activities.getAtDisplayOrder(i);
                // Accepted assignments are shown when there are any; otherwise the potential
                // assignees are listed.
                WfAssignments assignments = activity.getAssignments()
                        .getAssignmentsInState(WfAssignment.State.ACCEPTED);

                if (assignments == null || assignments.isEmpty())
                    assignments = activity.getAssignments()
                            .getAssignmentsInState(WfAssignment.State.POTENTIAL);

                // The running activity becomes the default selection; if several are running, the
                // last one in display order wins.
                if (activity.getState().equals(
                        WfExecutionObject.State.OPEN_RUNNING))
                {
                    selectedActivityId = activity.getId().toString();
                    // The assignee's portal id is recorded only when there is exactly one
                    // assignee; otherwise it stays -1.
                    if (assignments.size() == 1)
                        currentAssigneePortalId = assignments.first()
                                .getAssignee().getResourcePortalId();
                }

                StringBuffer assignmentsBuf = new StringBuffer();
                Iterator assignmentItr = assignments.iterator();
                while (assignmentItr.hasNext())
                {
                    WfAssignment assignment = (WfAssignment) assignmentItr
                            .next();
                    // prefer the assignee's real name, fall back to the resource name
                    String assignmentName = assignment.getAssignee().
                            getResourceRealName() != null ? assignment.getAssignee().
                            getResourceRealName() : assignment.getAssignee().getResourceName();
                    assignmentsBuf.append(assignmentName);
                    // The separator goes only between names, so two assignees give "x, y" with no
                    // trailing comma.
                    if (assignmentItr.hasNext()) assignmentsBuf.append(", ");
                }
                
                ActivityInfo info = new ActivityInfo(activity.getName(),
                        assignmentsBuf.toString(), activity.getId().toString());
                activitiesInfo.add(info);
            }
        }
        
        // Cached for updatePage; overrideActivity checks the permission again at the moment it
        // runs.
        canOverrideActivity = canOverrideActivity();
    }

    private boolean canOverrideActivity()
    {
        // A DataException during the check is logged and counts as no permission.
        try
        {
        	return getSession().getSite().getCurrentUser().
        			hasPermission(contentItem, Permission.WORKFLOW_JUMP);
        }
        catch (DataException de)
        {
            LOG.warn(de.getMessage(), de);
            return false;
        }
    }

    protected boolean updatePage()
    {
        WorkflowStagePage page = new WorkflowStagePage(this);
        // If the parent fails to set up the page, nothing is copied and this.page is left
        // unchanged.
        if (!super.updatePage(page))
        {
            LOG.warn("WorkflowStageClient: failed parent updatePage()");
            return false;
        }

        page.currentActivityId = selectedActivityId;
        page.activities = activitiesInfo;

        // Without permission, the page shows the DataVersioningWrongUser message with message type
        // 3, and its override control is disabled.
        if (!canOverrideActivity)
        {
            page.message = StringResource.get("DataVersioningWrongUser");
            page.messageType = 3;
        }
        page.disableOverride = !canOverrideActivity;

        this.page = page;
        return true;
    }

    protected boolean updateState(HttpServletRequest request,
            HttpServletResponse response)
    {
        // If the parent rejects the state, the stage and assignToMe parameters are not read.
        if (!super.updateState(request, response)) return false;
        
        // Overwrites the default running-activity selection with the submitted stage, if any.
        String stage = getParameter(request, "stage");
        if (stage != null) selectedActivityId = stage;
        // Defaults to false when the parameter is absent.
        assignToMe = getBooleanParameter(request, "assignToMe", false);
        return true;
    }

    /**
     * Synchronized on this client, so two overrides on the same client run one at a time.
     */
    public synchronized void overrideActivity() throws DataException
    {
        // Returns quietly if the user lacks WORKFLOW_JUMP at the moment of the call.
        if (!canOverrideActivity())
            return;

        WorkflowToolbox workflowToolbox = session.getSite()
                .getWorkflowToolbox();

        WorkflowItem workflowItem = workflowToolbox.getWorkflowItem(
                contentItem, true);
        String currentActivityId = (String) workflowItem.getStage()
                .getExternalId();
        // Without an external id for the current stage there is nothing to move from.
        if (currentActivityId == null || currentActivityId.equals(""))
            return;

        // Choosing the stage that is already current, without assignToMe, changes nothing.
        if (currentActivityId.equals(selectedActivityId) && !assignToMe) return;
        // With assignToMe on the current stage, nothing happens if the user is already the single
        // recorded assignee. For example, current and selected are both "7", and the user's portal
        // id is 42 while currentAssigneePortalId is 42, so the method returns. With -1 it goes on.
        if (currentActivityId.equals(selectedActivityId)
                && assignToMe
                && getSession().getUser().getAccount().getPortalObjectId() == currentAssigneePortalId)
            return;

        // An empty selection, which is the field's default when no activity was running and no
        // stage was submitted, is passed to overrideStage as null.
        if (selectedActivityId != null && selectedActivityId.length() == 0)
            selectedActivityId = null;

        // The item's lock, its publish-schedule lock and any checkout are released before the
        // stage is changed.
        unlockAndUncheckout();

        workflowItem.edit();
        workflowItem.overrideStage(selectedActivityId, assignToMe);
        // The workflow item is saved only when isDeleted reports true; cancel then always ends the
        // edit.
        if (workflowItem.isDeleted()) workflowItem.save();
        workflowItem.cancel();
    }

    private void unlockAndUncheckout() throws DataException
    {
        // An item that is not locked is fine here; only other DataExceptions propagate.
        try
        {
            contentItem.unlock();
        }
        catch (DataNotLockedException dnle) /* expected */
        {
        }

        // The schedule lock is keyed by the site and the item's unique id string.
        PublishSchedulerImplMBean scheduler = MBeanServerStartup.getScheduler();
        scheduler.unlockScheduleItem(session.getSite(), contentItem.getUniqueId().
                uniqueString());

        // Only a checked-out working version is unchecked out; otherwise uncheckout is skipped.
        ActiveVersion workingVersion = (ActiveVersion) contentItem.getVersion();
        if (workingVersion.isCheckedOut()) workingVersion.uncheckout();

        contentItem.cancel();
    }

    /**
     * Finish (102) has no break, so after overrideActivity succeeds it falls through to close and
     * returns true. Cancel (101) and action 0 only close, and other ids go to the parent. If the
     * override throws, close is skipped and the error becomes the message, still returning true.
     */
    protected boolean executeActions(HttpServletRequest request,
            HttpServletResponse response)
    {
        int actionId = getActionId(request);
        try
        {
            switch (actionId)
            {
                case ACTION_FINISH :
                {
                    overrideActivity();
                }
                case ACTION_CANCEL :
                case 0 :
                {
                    close();
                    return true;
                }
                default :
                {
                    return super.executeActions(request, response);
                }
            }
        }
        catch (DataException de)
        {
            // A DataException shows its own message to the user and is not logged.
            this.message = de.getMessage();
            return true;
        }
        catch (Exception e)
        {
            // Any other failure shows a generic message and logs the full exception.
            this.message = StringResource.get("WorkflowStageOverrideFailed");
            LOG.error("Workflow override failed", e);
            return true;
        }
    }

    /*
     * Private data members
     */
    private String processInstanceId = null;

    /**
     * Holds the running activity's id, or the stage submitted in updateState.
     */
    private String selectedActivityId = "";

    private boolean assignToMe = false;

    private List activitiesInfo = null;

    private ContentItem contentItem = null;

    /**
     * -1 means no single assignee was recorded for the running activity.
     */
    private int currentAssigneePortalId = -1;

    /**
     * Permission result taken at construction and used by updatePage.
     */
    private boolean canOverrideActivity = false;

    private static final WorkflowStageClientFactory factory = new WorkflowStageClientFactory();

    public static final int ACTION_CANCEL = 101;

    public static final int ACTION_FINISH = 102;

    protected static class WorkflowStageClientFactory extends
            PortalClientFactory
    {
        public HttpPage createHttpPage(String message)
        {
            return new WorkflowStagePage(message);
        }

        public HttpClient createHttpClient(HttpServletRequest request,
                HttpServletResponse response) throws ContentException,
                DataException, DoesNotExistException, ContentSecurityException
        {
            // The content item id comes from the ciid parameter; without it, creation fails with
            // ContentRuntimeException.
            String contentItemId = request.getParameter("ciid");
            if (contentItemId != null)
            {
                WorkflowStageClient client = new WorkflowStageClient(
                        getSession(request, response), contentItemId);
                return client;
            }
            else
            {
                throw new ContentRuntimeException(
                        "WorkflowStageClient: Missing parameter - ciid.");
            }
        }

        /**
         * Returning true makes the framework build a fresh client rather than reuse one.
         */
        public boolean forceRefresh()
        {
            return true;
        }
    };

    /**
     * 
     * Log for reporting exceptional conditions
     */
    private static final Log LOG = LogFactory
            .getLog(WorkflowStageClient.class);

}
