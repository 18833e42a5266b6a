package com.lansadex.content.data.external;

import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.external.error.ExternalAuthenticationException;
import com.lansadex.content.data.external.error.ExternalDataException;
import com.lansadex.content.data.external.error.ExternalDataNotFoundException;
import com.lansadex.content.data.external.error.ExternalDataUpdateException;
import com.lansadex.content.data.external.error.ExternalServerDownException;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.hydrogen.security.auth.ServiceTicket;
import com.lansadex.hydrogen.util.BooleanValue;
import com.lansadex.hydrogen.util.DateTimeValue;
import com.lansadex.hydrogen.util.LongValue;
import com.lansadex.hydrogen.util.StringValue;
import com.lansadex.workflow.definition.WorkflowProcess;
import com.lansadex.workflow.enactment.ProcessData;
import com.lansadex.workflow.enactment.WfActivities;
import com.lansadex.workflow.enactment.WfActivity;
import com.lansadex.workflow.enactment.WfAssignment;
import com.lansadex.workflow.enactment.WfAssignments;
import com.lansadex.workflow.enactment.WfExecutionObject;
import com.lansadex.workflow.enactment.WfProcess;
import com.lansadex.workflow.exceptions.AlreadyAcceptedException;
import com.lansadex.workflow.exceptions.ConnectionException;
import com.lansadex.workflow.exceptions.InvalidDataException;
import com.lansadex.workflow.exceptions.NotAssignedException;
import com.lansadex.workflow.exceptions.ObjectNotFoundException;
import com.lansadex.workflow.exceptions.WorkflowRuntimeException;
import com.lansadex.workflow.remote.RemoteWorkflowClient;
import com.lansadex.workflow.remote.RemoteWorkflowService;
import com.lansadex.workflow.resource.WorkflowResource;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Utility class for interfacing with the workflow server through the Workflow Server API
 */
public class WorkflowServerApi
{
    private static final Log LOG = LogFactory.getLog(WorkflowServerApi.class);

    private Site site = null;
    private int userDomainId = -1;
    private RemoteWorkflowClient client = null;
    private ServiceTicket ticket = null;
    private RemoteWorkflowService svc = null;

    public WorkflowServerApi(Site site) throws ExternalAuthenticationException
    {
        // When workflow is disabled the site is not stored and stays null; every public method
        // checks isWorkflowEnabled again before touching it, and returns null or does nothing in
        // that case.
        if (WorkflowServer.isWorkflowEnabled()) {
            if (site == null) {
                LOG.error("A null site object was passed");
                throw new ExternalAuthenticationException("WorkflowServerNoUserFound", null, null);
            }
            this.site = site;
        }
    }

    /**
     * prepare Workflow Server API for future calls
     *
     * @throws ExternalDataException
     */
    private void prepareWorkflowServerCall() throws ExternalDataException
    {
        WorkflowServer.getInstance();

        AccountUser wfUser = null;
        // determine if operation is as an admin or as a user
        if (userDomainId < 0) {
            wfUser = site.getCurrentUser();
            if (wfUser != null) {
                userDomainId = wfUser.getPortalObjectId();
            }
        }

        // perform validation of user
        if (userDomainId < 0) {
            throw new ExternalAuthenticationException
            ("User Id = " + userDomainId + " not valid.", "WorkflowServerUnknownErrorOperationFailed", null, wfUser);
        }

        // perform operation as proper user
        boolean success = false;
        // Each public call opens its own ticket here and must release it in a finally block
        // through completeWorkflowServerCall; the fields client, ticket and svc are shared, so one
        // instance must not serve two calls at the same time.
        try {
            client = RemoteWorkflowClient.getInstance();
            ticket = client.connect(userDomainId);
            svc = client.getWorkflowService();
            success = true;
        }
        catch (ConnectionException ce) {
            LOG.error("Failed to connect to the workflow server.  Verify that the BEA ALI Workflow service has been started.", ce);
            ExternalServerDownException esde = new ExternalServerDownException("WorkflowServerUnknownErrorOperationFailed", null);
            esde.setCause(ce);
            throw esde;
        }
        finally {
            // before throwing an exception make sure we release resources
            if (!success) {
                completeWorkflowServerCall();
            }
        }
    }

    /**
     * release resources from previously prepared operation
     */
    private void completeWorkflowServerCall()
    {
        // Safe to call more than once: the ticket is cleared after disconnect, so a second call,
        // or a call after a failed connect with no ticket, does nothing.
        if (ticket != null) {
            client.disconnect(ticket);
            ticket = null;
        }
    }

    /**
     * delete WfProcess
     * 
     * @param processId id of WfProcess to delete
     */
    public void deleteWfProcess(String processId) throws ExternalDataException
    {
        // A null processId is ignored silently instead of raising not-found, and a process that is
        // already gone counts as deleted.
        if (WorkflowServer.isWorkflowEnabled() && processId != null) {
            prepareWorkflowServerCall();
            try {
                svc.deleteProcess(ticket, new WfProcess.Key(processId));
            }
            catch (ObjectNotFoundException obnfe) {
                // this exception can be ignored in this case since we are trying to delete the process
            }catch (Exception e) {
                LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
                ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
                ede.setCause(e);
                throw ede;
            }
            finally {
                completeWorkflowServerCall();
            }
        }
    }

    /**
     * get a WorkflowProcess definition
     *
     * @param processDefinitionId id passed to findDefinition
     * @return WorkflowProcess which matches processDefinitionId
     */
    public WorkflowProcess getProcessDefinition(String processDefinitionId) throws ExternalDataException
    {
        WorkflowProcess definition = null;

        if (WorkflowServer.isWorkflowEnabled()) {
            if (processDefinitionId == null) {
                LOG.info("A null definition id was passed");
                throw new ExternalDataNotFoundException("WorkflowTemplateNotFound", null);
            }
            prepareWorkflowServerCall();
            try {
                definition = svc.findDefinition(ticket, new WorkflowProcess.Key(processDefinitionId));
            }
            catch (ObjectNotFoundException obnfe) {
                LOG.info("The request definition (id = \"" + processDefinitionId + "\" could not be found", obnfe);
                ExternalDataNotFoundException e = new ExternalDataNotFoundException(obnfe.getMessage(), "WorkflowItemUpdateFailed", null);
                e.setCause(obnfe);
                throw e;
            }
            catch (Exception e) {
                LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
                ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
                ede.setCause(e);
                throw ede;
            }
            finally {
                completeWorkflowServerCall();
            }
        }

        return definition;
    }

    /**
     * Create a WorkflowServer process instance.  This method will start the workflow process and
     * will move the process instance into its first workflow activity.
     *
     * @param wfDefinitionId workflow definition id associated with the desired workflow process template
     * @param subject subject of workflow.  will be displayed to users in their task list
     * @param contentItemName name of piece of content
     * @param contentItemPath path of piece of content
     * @param location source of content item
     * @param dueDate date when workflow is due
     * @param comments notes or comments associated with this workflow process
     * @param priority priority associated with this workflow process
     * @param nextAssigneeDomainId domain id associated with person who get first task
     * @param isNextAssigneeGroup indicates whether the nextAssigneeDomainId is a group or a person.
     *                            If true, nextAssigneeDomainId is a group
     * @return WfProcess if operation is successful.  If the process instance can no longer be found
     * after the first activity was completed, the instance found right after starting it is returned.
     * @throws ExternalDataException if error occurs during operation
     */
    public WfProcess createWfProcess(String wfDefinitionId,
                                     String subject,
                                     String contentItemName,
                                     String contentItemId,
                                     String contentItemPath,
                                     String location,
                                     Date dueDate,
                                     String comments,
                                     String notificationURL,
                                     String notificationOpenURL,
                                     int priority,
                                     int nextAssigneeDomainId,
                                     boolean isNextAssigneeGroup) throws ExternalDataException
    {
        WfProcess processInstance = null;

        if (WorkflowServer.isWorkflowEnabled()) {
            try {
                prepareWorkflowServerCall();

                // look up next assignee
                WorkflowResource firstResource = null;
                // Only positive domain ids select a first assignee; zero or a negative value
                // leaves firstResource null so the default assignment of the definition is used.
                if (nextAssigneeDomainId > 0) {
                    firstResource = isNextAssigneeGroup ? svc.findPortalGroup(ticket, nextAssigneeDomainId) :
                            svc.findPortalUser(ticket, nextAssigneeDomainId);
                }

                // create the workflow process instance
                WfProcess.Key instanceId = svc.createProcess(ticket, new WorkflowProcess.Key(wfDefinitionId), subject);

                // add data to the instance context
                ProcessData processData = svc.findContext(ticket, instanceId);
                if (comments != null) {
                    processData.put("wfs-notes", new StringValue(comments));
                }
                if (dueDate != null) {
                    processData.put("wfs-due-date", new DateTimeValue(dueDate.getTime()));
                }
                processData.put("wfs-priority", new LongValue(priority));
                // this is the object being approved

                // add attachment open URL
                String contentItemOpenURL = "/previewContentItem.jsp?ciid=" + contentItemId;
                processData.put("wfs-attach-open-url", new StringValue(contentItemOpenURL));
                // add attachment edit URL
                String contentItemEditURL = "/ciEditor.jsp?ciid=" + contentItemId + "&myactivities=true";
                // The edit link stored in the context always carries checkout=true so opening it
                // from the task list checks the item out.
                processData.put("wfs-attach-edit-url", new StringValue(contentItemEditURL + "&checkout=true"));

                if (notificationURL != null) {
                    processData.put("wfs-attach-gw-url", new StringValue(notificationURL));
                }

                if (notificationOpenURL != null) {
                    processData.put("wfs-attach-open-gw-url", new StringValue(notificationOpenURL));
                }

                processData.put("wfs-attach-id", new StringValue(contentItemId));
                processData.put("wfs-attach-name", new StringValue(contentItemName));
                processData.put("wfs-attach-path", new StringValue(contentItemPath));
                // NOTE: icon is always a content-item icon since that is the target of the workflow
                processData.put("wfs-attach-icon-path", new StringValue("/lansadex/content/private/img/icon_content_item.gif"));

                if (location != null) {
                    processData.put("wfs-attach-portlet", new StringValue(location));
                }

                // A missing gateway only loses the base gateway URL; creation goes on without
                // "wfs-base-gw-url" instead of failing.
                try {
                    PortalGateway gateway = MBeanServerStartup.getPortalConnector().getMyActivitesGateway();

                    processData.put("wfs-base-gw-url", new StringValue(gateway.getGatewayBaseURL()));
                }
                catch (IllegalStateException ise) {
                    LOG.warn("Cannot set gateway base URL in process context", ise);
                }
                svc.saveContext(ticket, instanceId, processData);

                // start the workflow process
                svc.startProcess(ticket, instanceId);

                // if there is an assignee specific for this first stage then make that assignee the first assignee
                processInstance = svc.findProcess(ticket, instanceId);

                WfActivity currentActivity = getCurrentActivity(processInstance);

                // claim the first activity
                currentActivity = claimActivity(currentActivity);

                ProcessData completion = new ProcessData();
                completion.put("approve-auto", new BooleanValue(true));
                if (firstResource == null) {
                    svc.saveActivityResult(ticket, currentActivity.getId(), completion);
                }
                else {
                    svc.saveActivityResultOverride(ticket, currentActivity.getId(), completion, firstResource);
                }

                // in the approve case there may not be a workflow process left
                // we must be able to ignore these errors
                try {
                    // After the automatic approval the process may already have finished; a
                    // not-found here leaves processInstance holding the copy read right after
                    // startProcess, which is what the method returns.
                    processInstance = svc.findProcess(ticket, instanceId);
                }
                catch (ObjectNotFoundException obnfe) {
                    // if the workflow process goes away then it has already been updated.  This should not throw an exception
                }
            }
            catch (ObjectNotFoundException obnfe) {
                LOG.info("The requested object could not be found on the workflow server", obnfe);
                ExternalDataNotFoundException e = new ExternalDataNotFoundException(obnfe.getMessage(), "WorkflowItemUpdateFailed", null);
                e.setCause(obnfe);
                throw e;
            }
            catch (InvalidDataException ide) {
                LOG.info("The WFProcess could not be created due to invalid data", ide);
                ExternalDataUpdateException e = new ExternalDataUpdateException(ide.getMessage(), "WorkflowItemUpdateFailed", null);
                e.setCause(ide);
                throw e;
            }
            catch (Exception e) {
                LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
                ExternalDataException ede = new ExternalDataException("WorkflowServerUnknownErrorOperationFailed", null);
                ede.setCause(e);
                throw ede;
            }
            finally {
                completeWorkflowServerCall();
            }
        }

        return processInstance;
    }

    /**
     * get a WorkflowProcess
     *
     * @param processInstanceId id of process instance
     * @return WfProcess which matches processInstanceId
     */
    public WfProcess getWfProcess(String processInstanceId) throws ExternalDataException
    {
        WfProcess processInstance = null;

        if (WorkflowServer.isWorkflowEnabled()) {
            if (processInstanceId == null) {
                LOG.info("A null instance id was passed");
                throw new ExternalDataNotFoundException("WorkflowItemNotFound", null);
            }
            prepareWorkflowServerCall();
            try {
                processInstance = svc.findProcess(ticket, new WfProcess.Key(processInstanceId));
            }
            catch (ObjectNotFoundException onfe) {
                LOG.debug("The requested process instance could not be found (id = \"" + processInstanceId + "\"", onfe);
                ExternalDataNotFoundException ede = new ExternalDataNotFoundException("WorkflowItemNotFound", null);
                ede.setCause(onfe);
                throw ede;
            }
            catch (WorkflowRuntimeException e) {
                LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
                ExternalDataException ede = new ExternalDataException("WorkflowServerUnknownErrorOperationFailed", null);
                ede.setCause(e);
                throw ede;
            }
            finally {
                completeWorkflowServerCall();
            }
        }

        return processInstance;
    }

    /**
     * get WfActivities based on process Instance Id
     *
     * @param processInstanceId id of process instance to look up activities for
     * @return WfActivities for supplied process Id
     */
    public WfActivities getWfActivities(String processInstanceId) throws ExternalDataException
    {
        WfActivities activities = null;

        if (WorkflowServer.isWorkflowEnabled()) {
            if (processInstanceId == null) {
                LOG.info("A null instance id was passed");
                throw new ExternalDataNotFoundException("WorkflowItemNotFound", null);
            }
            prepareWorkflowServerCall();
            try {
                activities = svc.findActivities(ticket, new WfProcess.Key(processInstanceId));
            }
            catch (WorkflowRuntimeException e) {
                LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
                ExternalDataException ede = new ExternalDataException("WorkflowServerUnknownErrorOperationFailed", null);
                ede.setCause(e);
                throw ede;
            }
            finally {
                // Released before the null check so the ticket is returned even when the not-found
                // exception below is thrown.
                completeWorkflowServerCall();
            }
            // The server answers an unknown process here with null instead of
            // ObjectNotFoundException, so null is turned into the same not-found error
            // getWfProcess gives.
            if (activities == null) {
                LOG.debug("The requested process instance could not be found (id = \"" + processInstanceId + "\"");
                throw new ExternalDataNotFoundException("WorkflowItemNotFound", null);
            }
        }

        return activities;
    }

    /**
     * set WfProcess's contentItemName and contentItemPath in context
     *
     * @param process WfProcess to update
     * @param contentItemName new content item name
     * @param contentItemPath content item path
     */
    public void updateWFProcess(WfProcess process, String contentItemName, String contentItemPath) throws ExternalDataException
    {
        if (WorkflowServer.isWorkflowEnabled()) {
            if (process == null) {
                LOG.info("A null instance was passed");
                throw new ExternalDataNotFoundException("WorkflowItemNotFound", null);
            }
            prepareWorkflowServerCall();
            try {
                // add data to the instance context
                ProcessData processData = process.getContext();
                processData.put("wfs-attach-name", new StringValue(contentItemName));
                processData.put("wfs-attach-path", new StringValue(contentItemPath));
                svc.saveContext(ticket, process.getId(), processData);
            }
            catch (ObjectNotFoundException obnfe) {
                LOG.debug("The requested process instance could not be found (id = \"" + process.getId().toString() + "\"", obnfe);
                ExternalDataNotFoundException e = new ExternalDataNotFoundException(obnfe.getMessage(), "WorkflowItemUpdateFailed", null);
                e.setCause(obnfe);
                throw e;
            }
            catch (InvalidDataException ide) {
                LOG.info("The WFProcess could not be updated due to invalid data", ide);
                ExternalDataUpdateException e = new ExternalDataUpdateException(ide.getMessage(), "WorkflowItemUpdateFailed", null);
                e.setCause(ide);
                throw e;
            }
            catch (WorkflowRuntimeException e) {
                LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
                ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
                ede.setCause(e);
                throw ede;
            }
            finally {
                completeWorkflowServerCall();
            }
        }
    }

    /**
     * override a workflow process to move it to the desired activity
     *
     * @param processInstance workflow process instance
     * @param activityId id of activity to move instance to.  If no id
     *                      is provided then this method will delete the workflow instance.
     * @param assignToCurrentUser if the new activity should be started for the current user
     * @return WfProcess updated WfProcess instance if the operation succeeded.  This
     *         method will return null if the workflow instance was deleted.
     */
    public WfProcess overrideWfProcess(WfProcess processInstance,
                                       String activityId,
                                       boolean assignToCurrentUser) throws ExternalDataException
    {
        if (WorkflowServer.isWorkflowEnabled()) {
            if (processInstance == null) {
                LOG.info("A null instance was passed");
                throw new ExternalDataNotFoundException("WorkflowItemNotFound", null);
            }
            prepareWorkflowServerCall();
            try {
                // No server exception is mapped here because doOverride already converts every
                // workflow error into an ExternalDataException.
                processInstance = doOverride(processInstance, activityId, assignToCurrentUser);
            }
            finally {
                completeWorkflowServerCall();
            }
        }
        return processInstance;
    }

    /**
     * override a workflow process to move it to the desired activity
     *
     * @param processId workflow process instance id
     * @param activityId id of activity to move instance to.  If no id
     *                      is provided then this method will delete the workflow instance.
     * @param assignToCurrentUser if the new activity should be started for the current user
     * @return WfProcess updated WfProcess instance if the operation succeeded.  This
     *         method will return null if the workflow instance was deleted.
     */
    public WfProcess overrideWfProcess(String processId,
                                       String activityId,
                                       boolean assignToCurrentUser) throws ExternalDataException
    {
        WfProcess processInstance = null;

        if (WorkflowServer.isWorkflowEnabled()) {
            if (processId == null) {
                LOG.info("A null instance id was passed");
                throw new ExternalDataNotFoundException("WorkflowItemNotFound", null);
            }
            prepareWorkflowServerCall();
            try {
                // The instance is loaded inside the same ticket as the override so both use one
                // connection.
                processInstance = svc.findProcess(ticket, new WfProcess.Key(processId));
                processInstance = doOverride(processInstance, activityId, assignToCurrentUser);
            }
            catch (ObjectNotFoundException onfe) {
                LOG.info("The requested process instance could not be found (id = \"" + processId + "\"", onfe);
                ExternalDataNotFoundException e = new ExternalDataNotFoundException(onfe.getMessage(), "WorkflowItemUpdateFailed", null);
                e.setCause(onfe);
                throw e;
            }
            catch (WorkflowRuntimeException e) {
                LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
                ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
                ede.setCause(e);
                throw ede;
            }
            finally {
                completeWorkflowServerCall();
            }
        }

        return processInstance;
    }

    /**
     * approve an activity and update the comment info accordingly
     *
     * @param activityId id of activity to approve
     * @param comments associated with this approval
     * @return WorkflowProcess instance updated after approving the activity.  Note that if the approve causes
     *         the process to be destroyed or orphaned (as in the case of no more actions available) then this method
     *         will return null.
     * @throws ExternalDataException if an error occurs
     */
    public WfProcess approve(String activityId,
                             String comments) throws ExternalDataException
    {
        WfProcess updatedProcessInstance = null;

        if (WorkflowServer.isWorkflowEnabled()) {
            if (activityId == null) {
                LOG.info("A null activity id was passed");
                throw new ExternalDataNotFoundException("WorkflowItemNotFound", null);
            }
            prepareWorkflowServerCall();
            try {
                WfActivity activity = svc.findActivity(ticket, new WfActivity.Key(activityId));
                // findActivity runs outside doApprove's handlers; its checked errors are not
                // mapped here and an unknown id that yields null is reported by doApprove as
                // approve-failed.
                updatedProcessInstance = doApprove(activity, comments);
            }
            finally {
                completeWorkflowServerCall();
            }
        }

        return updatedProcessInstance;
    }

    /**
     * approve an activity and update the comments accordingly
     *
     * @param activity WfActivity to approve
     * @param comments associated with this approval
     * @return WorkflowProcess instance updated after approving the activity.  Note that if the approve causes
     *         the process to be destroyed or orphaned (as in the case of no more actions available) then this method
     *         will return null.
     * @throws ExternalDataException if an error occurs
     */
    public WfProcess approve(WfActivity activity, String comments) throws ExternalDataException
    {
        WfProcess updateProcessInstance = null;

        if (WorkflowServer.isWorkflowEnabled()) {
            prepareWorkflowServerCall();
            try {
                updateProcessInstance = doApprove(activity, comments);
            }
            finally {
                completeWorkflowServerCall();
            }
        }

        return updateProcessInstance;
    }

    /**
     * reject an activity and update the comment info accordingly
     *
     * @param activity WfActivity to reject
     * @param comments notes associated with this rejection
     * @return WorkflowProcess instance updated after rejecting the activity
     * @throws ExternalDataException if an error occurs
     */
    public WfProcess reject(WfActivity activity, String comments) throws ExternalDataException
    {
        WfProcess updatedProcessInstance = null;
        if (WorkflowServer.isWorkflowEnabled()) {
            prepareWorkflowServerCall();
            try {
                updatedProcessInstance = doReject(activity, comments);
            }
            finally {
                completeWorkflowServerCall();
            }
        }
        return updatedProcessInstance;
    }

    /**
     * reject an activity and update the comment info accordingly
     *
     * @param activityId id of activity to reject
     * @param comments notes associated with this rejection
     * @return WorkflowProcess instance updated after rejecting the activity
     * @throws ExternalDataException if an error occurs
     */
    public WfProcess reject(String activityId, String comments) throws ExternalDataException
    {
        WfProcess updatedProcessInstance = null;
        if (WorkflowServer.isWorkflowEnabled()) {
            if (activityId == null) {
                LOG.info("A null activity id was passed");
                throw new ExternalDataNotFoundException("WorkflowItemNotFound", null);
            }
            prepareWorkflowServerCall();
            try {
                WfActivity activity = svc.findActivity(ticket, new WfActivity.Key(activityId));
                updatedProcessInstance = doReject(activity, comments);
            }
            finally {
                completeWorkflowServerCall();
            }
        }
        return updatedProcessInstance;
    }

    /**
     * claim a workflow Activity. This method also finds and returns the updated workflow process
     *
     * @param activity WfActivity to claim
     * @return WfProcess instance updated after claiming the activity
     * @throws com.lansadex.content.data.external.error.ExternalDataException if an error occurs
     */
    public WfProcess claim(WfActivity activity) throws ExternalDataException
    {
        WfProcess processInstance = null;

        if (WorkflowServer.isWorkflowEnabled()) {
            try {
                prepareWorkflowServerCall();
                processInstance = doClaim(activity);
            }
            finally {
                completeWorkflowServerCall();
            }
        }
        return processInstance;
    }

    /**
     * claim a workflow Activity. This method also finds and returns the updated workflow process
     *
     * @param activityId id of WfActivity to claim
     * @return WfProcess instance updated after claiming the activity
     * @throws ExternalDataException not found if activity Id is null
     */
    public WfProcess claim(String activityId) throws ExternalDataException
    {
        WfProcess processInstance = null;
        if (WorkflowServer.isWorkflowEnabled()) {
            // A null id is rejected before connecting, so no ticket is opened for that case.
            if (activityId == null) { throw new ExternalDataNotFoundException("WorkflowItemNotFound", null); }
            try {
                prepareWorkflowServerCall();
                WfActivity activity = svc.findActivity(ticket, new WfActivity.Key(activityId));
                processInstance = doClaim(activity);
            }
            finally {
                completeWorkflowServerCall();
            }
        }
        return processInstance;
    }

    /**
     * Assigns the current user to this activity. If the user is already
     * assigned, no action is taken.
     *
     * @param activity
     * @return the accepted activity, or the activity passed in if it was already accepted by the user.
     * @throws ObjectNotFoundException
     * @throws AlreadyAcceptedException
     * @throws NotAssignedException
     */
    private WfActivity claimActivity(WfActivity activity) throws ObjectNotFoundException, AlreadyAcceptedException,
            NotAssignedException
    {
        WfActivity updatedActivity = activity;
        // claim activity if it is not already claimed by the user
        WfAssignments acceptedAssignments =
            activity.
            getAssignments().
            getAssignmentsInState(WfAssignment.State.ACCEPTED);
        // The activity is accepted unless its first ACCEPTED assignment already belongs to
        // userDomainId; an empty or missing accepted list always leads to accept. Only the first
        // accepted assignment is compared, so an acceptance by another user makes the server raise
        // AlreadyAcceptedException, which callers map to a transition-not-allowed error.
        if (acceptedAssignments == null ||
                acceptedAssignments.size() == 0 ||
                acceptedAssignments.first().getAssignee().getResourcePortalId() != userDomainId) {
            updatedActivity = svc.accept(ticket, activity.getId());
         }
        return updatedActivity;
    }

    /**
     * Actually performs the work of claiming the activity. This is broken out
     * into a separate method to make it easier to re-use.
     *
     * @param activity
     * @return the updated workflow process after claiming
     * @throws ExternalDataException error claiming activity
     */
    private WfProcess doClaim(WfActivity activity) throws ExternalDataException
    {
        WfProcess processInstance = null;

        if (activity == null) {
            throw new ExternalDataNotFoundException("Activity Not Found", "WorkflowItemClaimFailedNotRunning", null);
        }

        try {
            // claim activity if it is not already claimed by the user
            claimActivity(activity);
            // look up the updated workflow process
            processInstance = svc.findProcess(ticket, activity.getContainerId());
        }
        catch (ObjectNotFoundException onfe) {
            LOG.debug("The requested process instance could not be found (id = \"" + activity.getContainerId().toString() + "\"", onfe);
            ExternalDataUpdateException edue = new ExternalDataUpdateException(onfe.getMessage(), "WorkflowItemClaimFailedNotRunning", null);
            edue.setCause(onfe);
            throw edue;
        }
        catch (NotAssignedException nae) {
            ExternalDataUpdateException edue = new ExternalDataUpdateException(nae.getMessage(), "WorkflowItemClaimFailedUpdateNotAllowed", null);
            edue.setCause(nae);
            throw edue;
        }
        catch (AlreadyAcceptedException aae) {
            ExternalDataUpdateException edue = new ExternalDataUpdateException(aae.getMessage(), "WorkflowItemClaimFailedTransitionNotAllowed", null);
            edue.setCause(aae);
            throw edue;
        }
        catch (WorkflowRuntimeException e) {
            LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
            ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
            ede.setCause(e);
            throw ede;
        }

        return processInstance;
    }

    /**
     * actually performs the work of an override
     *
     * @param processInstance process instance to update
     * @param activityId id of activity to move process to.  If no id is passed
     *                 then the workflow instance will be deleted.
     * @param assignToCurrentUser if the new activity should be started for the current user
     * @return WFProcess updated workflow process instance, or null if the instance was deleted
     * @throws ExternalDataException if an error occurs
     */
    private WfProcess doOverride(WfProcess processInstance, String activityId, boolean assignToCurrentUser) throws ExternalDataException
    {
        WfProcess updatedProcessInstance = null;
        try {
            // A null activityId means delete, not move; the method then returns null, which
            // callers document as the instance having been deleted.
            if (activityId != null) {
                // Both lookups run before anything is aborted, so an id that is not an activity of
                // this process fails with an invalid-state error while the current activity is
                // still running. Without a running activity the not-running error comes from
                // getCurrentActivity.
                WfActivity currentActivity = getCurrentActivity(processInstance);
                WfActivity nextActivity = processInstance.getActivity(new WfActivity.Key(activityId));
                if (nextActivity == null) {
                    throw new ExternalDataException("WorkflowItemInvalidState", null);
                }

                // abort current activity
                svc.abortActivity(ticket, currentActivity.getId());

                // clear the comments from the process context
                ProcessData processData = svc.findContext(ticket, processInstance.getId());
                // Notes belong to the step being left, so they are removed before the next
                // activity starts and it does not show the previous comments.
                processData.remove("wfs-notes");
                svc.saveContext(ticket, processInstance.getId(), processData);

                // we always want to start the work item execution
                if (assignToCurrentUser) {
                    // start work item
                    WorkflowResource override = svc.findUser(ticket, ticket.getUserId());
                    svc.startActivityOverride(ticket, nextActivity.getId(), override);
                }
                else {
                    svc.startActivity(ticket, nextActivity.getId());
                }
                updatedProcessInstance = svc.findProcess(ticket, processInstance.getId());
            }
            else {
                try {
                    // delete workflow instance
                    svc.deleteProcess(ticket, processInstance.getId());
                }
                catch (ObjectNotFoundException onfe) {
                    // this exception can be ignored since we are going to delete the process anyways
                }
            }
        }
        catch (ObjectNotFoundException obnfe) {
            LOG.debug("The requested process instance could not be found. (id = " + processInstance.getId() + ")", obnfe);
            ExternalDataNotFoundException e = new ExternalDataNotFoundException(obnfe.getMessage(), "WorkflowItemUpdateFailed", null);
            e.setCause(obnfe);
            throw e;
        }
        catch (InvalidDataException e) {
            LOG.error("An unexpected error was thrown.", e);
            ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
            ede.setCause(e);
            throw ede;
        }
        catch (WorkflowRuntimeException e) {
            LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
            ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
            ede.setCause(e);
            throw ede;
        }
        return updatedProcessInstance;
    }

    /**
     * Performs the actual work of approving an activity
     *
     * @param activity activity to approve
     * @param comments associated with this approval
     * @return updated WfProcess instance
     * @throws ExternalDataException if an error occurrs
     */
    private WfProcess doApprove(WfActivity activity, String comments) throws ExternalDataException
    {
        WfProcess updateProcessInstance = null;

        if (activity == null) {
            throw new ExternalDataNotFoundException("WorkflowItemApproveFailed", null);
        }

        try {
            // claim activity if it is not already claimed by the user
            WfActivity claimedActivity = claimActivity(activity);

            // add comments if provided
            if (comments != null) {
                // Comments are saved on the process context before the result, so the activity
                // that follows approval can read them.
                ProcessData processData = svc.findContext(ticket, activity.getContainerId());
                processData.put("wfs-notes", new StringValue(comments));
                svc.saveContext(ticket, activity.getContainerId(), processData);
            }

            ProcessData completion = new ProcessData();
            completion.put("approve", new BooleanValue(true));
            // The key comes from the claimed activity, since accept returns the updated activity
            // that the result is recorded against.
            WfActivity.Key activityKey = claimedActivity.getId();
            svc.saveActivityResult(ticket, activityKey, completion);
            try {
                // Approval of the last activity ends the process; a not-found here leaves the
                // result null, which the public approve methods document as the process being
                // finished.
                updateProcessInstance = svc.findProcess(ticket, claimedActivity.getContainerId());
            }
            // the workflow process could have easily finished after that last update
            catch (ObjectNotFoundException onfe) {
                // a not found here is not an indication of not finding the instance
            }
        }
        catch (ObjectNotFoundException obnfe) {
            LOG.debug("The requested process instance could not be found.", obnfe);
            ExternalDataNotFoundException e = new ExternalDataNotFoundException(obnfe.getMessage(), "WorkflowItemApproveFailedTransitionNotAllowed", null);
            e.setCause(obnfe);
            throw e;
        }
        catch (NotAssignedException nae) {
            ExternalDataUpdateException edue = new ExternalDataUpdateException(nae.getMessage(), "WorkflowItemApproveFailedTransitionNotAllowed", null);
            edue.setCause(nae);
            throw edue;
        }
        catch (AlreadyAcceptedException aae) {
            ExternalDataUpdateException edue = new ExternalDataUpdateException(aae.getMessage(), "WorkflowItemApproveFailedTransitionNotAllowed", null);
            edue.setCause(aae);
            throw edue;
        }
        catch (InvalidDataException ide) {
            LOG.info("The WFProcess could not be updated due to invalid data", ide);
            ExternalDataUpdateException e = new ExternalDataUpdateException(ide.getMessage(), "WorkflowItemApproveFailed", null);
            e.setCause(ide);
            throw e;
        }
        catch (WorkflowRuntimeException e) {
            LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
            ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
            ede.setCause(e);
            throw ede;
        }
        return updateProcessInstance;
    }

    /**
     * do the work of a reject
     *
     * @param activity instance to reject
     * @param comments to associate with rejection
     * @return the updated WfProcess instance
     * @throws ExternalDataException error performing reject
     */
    private WfProcess doReject(WfActivity activity, String comments) throws ExternalDataException
    {
        WfProcess updatedProcessInstance = null;
        if (activity == null) {
            throw new ExternalDataNotFoundException("Activity Not Found", "WorkflowItemRejectFailed", null);
        }

        try {
            // claim activity if it is not already claimed by the user
            activity = claimActivity(activity);

            // add comments if provided
            if (comments != null) {
                ProcessData processData = svc.findContext(ticket, activity.getContainerId());
                processData.put("wfs-notes", new StringValue(comments));
                svc.saveContext(ticket, activity.getContainerId(), processData);
            }

            ProcessData completion = new ProcessData();
            completion.put("reject", new BooleanValue(true));
            svc.saveActivityResult(ticket, activity.getId(), completion);

            // Unlike approve, a reject is expected to leave the process in place, so a missing
            // process here is reported as a failed transition.
            updatedProcessInstance = svc.findProcess(ticket, activity.getContainerId());
        }
        catch (ObjectNotFoundException onfe) {
            LOG.debug("The requested process instance could not be found.", onfe);
            ExternalDataUpdateException edue = new ExternalDataUpdateException(onfe.getMessage(), "WorkflowItemRejectFailedTransitionNotAllowed", null);
            edue.setCause(onfe);
            throw edue;
        }
        catch (NotAssignedException nae) {
            ExternalDataUpdateException edue = new ExternalDataUpdateException(nae.getMessage(), "WorkflowItemRejectFailedTransitionNotAllowed", null);
            edue.setCause(nae);
            throw edue;
        }
        catch (AlreadyAcceptedException aae) {
            ExternalDataUpdateException edue = new ExternalDataUpdateException(aae.getMessage(), "WorkflowItemRejectFailedTransitionNotAllowed", null);
            edue.setCause(aae);
            throw edue;
        }
        catch (InvalidDataException ide) {
            LOG.info("The WFProcess could not be updated due to invalid data", ide);
            ExternalDataUpdateException e = new ExternalDataUpdateException(ide.getMessage(), "WorkflowItemRejectFailed", null);
            e.setCause(ide);
            throw e;
        }
        catch (WorkflowRuntimeException e) {
            LOG.error("An unexpected error was thrown.  Verify that the BEA ALI Workflow service has been started", e);
            ExternalDataException ede = new ExternalDataException(e.getMessage(), "WorkflowServerUnknownErrorOperationFailed", null);
            ede.setCause(e);
            throw ede;
        }
        return updatedProcessInstance;
    }

    /**
     * retrieve the current activity of a workflow process instance
     *
     * @param processInstance WfProcess to find activity for
     * @return WfActivity in current state
     * @throws ExternalDataNotFoundException if there is not current WfActivity
     */
    private WfActivity getCurrentActivity(WfProcess processInstance) throws ExternalDataNotFoundException
    {
        // get the current activity
        WfActivities activities = processInstance.getActivities().getActivitiesInState(WfExecutionObject.State.OPEN_RUNNING);
        // When several activities are running only the first is used.
        WfActivity currentActivity = activities != null && activities.size() > 0 ? activities.first() : null;
        if (currentActivity == null) {
            throw new ExternalDataNotFoundException("WorkflowItemNotRunning", null);
        }
        return currentActivity;
    }

    /**
     * Import workflow item template data
     * @param templateXML XML document representing a workflow item template
     * @param wfDefinitionId workflow item definition id of imported template
     */
    public void importWorkflowItemTemplate(String templateXML, String wfDefinitionId)
    {
        // TODO: implement function to convert from workflow server
        // activity template to ContentCrossWorks workflow process
        // definition
    }

    /**
     * Export workflow item template data
     * @param wfDefinitionId id of workflow item template
     * @return String representing content export packet
     */
    public String exportWorkflowItemTemplate(String wfDefinitionId)
    {
        // Export always yields an empty packet.
        return "";
    }

    /**
     * Import workflow item data
     * @param templateXML XML document representing a workflow item
     * @param wfProcessId workflow process id of imported process instance
     */
    public void importWorkflowItem(String templateXML, String wfProcessId)
    {
        // TODO: implement function to convert from workflow server
        // process instance to ContentCrossWorks workflow instances
    }

    /**
     * Export workflow item data
     * @param wfProcessId id of workflow item
     * @return String representing content export packet
     */
    public String exportWorkflowItem(String wfProcessId)
    {
        // Export always yields an empty packet.
        return "";
    }
}
