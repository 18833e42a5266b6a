/*
 * Keeps a content workflow item in step with a process instance on an external workflow server,
 * with a database row that caches the process id, the current activity id and stage name, the
 * assignee ids, the priority and the due date. The constructors and dbSelect() call
 * loadExternalData(String), which fetches the process once and then hands off to
 * loadExternalData(). That method either copies the running activity into the row or, when the
 * process is completed or gone, removes the row. start, approve, reject, claim and overrideStage
 * each replace processInstance with the process the server returns and then reload from it. The
 * inner WorkflowEventGenerator records submit, completed and deleted events for versioned content
 * items.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.WorkflowStageItem;
import com.lansadex.content.data.error.DataEditException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.external.WorkflowServerApi;
import com.lansadex.content.data.external.error.ExternalDataException;
import com.lansadex.content.data.external.error.ExternalDataNotFoundException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbWorkflowItem;
import com.lansadex.hydrogen.exceptions.ValueFormatException;
import com.lansadex.hydrogen.util.DateTimeValue;
import com.lansadex.hydrogen.util.LongValue;
import com.lansadex.hydrogen.util.StringValue;
import com.lansadex.workflow.enactment.ProcessData;
import com.lansadex.workflow.enactment.WfActivities;
import com.lansadex.workflow.enactment.WfActivity;
import com.lansadex.workflow.enactment.WfAssignment;
import com.lansadex.workflow.enactment.WfAssignments;
import com.lansadex.workflow.enactment.WfExecutionObject;
import com.lansadex.workflow.enactment.WfProcess;
import com.lansadex.workflow.resource.ResourceType;
import com.lansadex.workflow.resource.WorkflowResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Remote Concrete class for implementing the WorkflowItem interface.
 */
class RdbiWorkflowItemRemote extends RdbiWorkflowItem
{
    protected final static long serialVersionUID = -3777652976429747375L;

    /**
     * The logger is keyed on this class, which is looked up by name and stored in
     * remoteClassCache. That field has no initializer of its own, so the class assigned here stays
     * in it.
     */
    private static final Log log = LogFactory.getLog(RdbiWorkflowItemRemote.remoteClassCache==null?RdbiWorkflowItemRemote.remoteClassCache=classForName("com.lansadex.content.data.impl.RdbiWorkflowItemRemote"):RdbiWorkflowItemRemote.remoteClassCache);
    /**
     * The process last fetched from or returned by the workflow server; null until a process id is
     * known or start() runs.
     */
    private WfProcess processInstance = null;
    /**
     * The first OPEN_RUNNING activity found at the last load, or null. approve, reject and claim
     * hand this object to the server when it is set, and use the stored activity id otherwise.
     */
    private WfActivity currentActivity = null;
    /**
     * Guards loadExternalData(String) so the server is asked only once; setExternalId() clears it
     * to force a fresh fetch.
     */
    private boolean extDataLoaded = false;

    /**
     * Creates a new item on a new row that has a freshly generated unique id. When that row
     * carries no process id, nothing is fetched and only the process-less branch of
     * loadExternalData() runs.
     */
    public RdbiWorkflowItemRemote(OwningSite owner) throws DataException {
        super(owner, false);
        dbWorkflowItem = new DbWorkflowItem( owner.generateUniqueIdValue() );
        
        loadExternalData( dbWorkflowItem.wfprocessId );
    }

    RdbiWorkflowItemRemote( OwningSite owner, int id )
        throws DataException
    {
        // Selects the stored row by directory id and wraps it as an item that already has a
        // representation.
        this(owner, true, (DbWorkflowItem)owner.getRdbmsApi().getWorkflowItems().select(id));
    }
    
    /**
     * Shared by both loading paths and by DirectoryClass. The row must be assigned before
     * loadExternalData runs, because that method reads and writes dbWorkflowItem.
     */
    RdbiWorkflowItemRemote( OwningSite owner, boolean hasRep, DbWorkflowItem dbWorkflowItem )
        throws DataException
    {
        super(owner, hasRep);
        this.dbWorkflowItem = dbWorkflowItem;
        loadExternalData( this.dbWorkflowItem.wfprocessId );
    }
    
    
    public void dbSelect()
        throws DataException
    {
        super.dbSelect();
        // After construction extDataLoaded is already true, so this call reaches the server only
        // if setExternalId() has reset the flag since then.
        loadExternalData( dbWorkflowItem.wfprocessId );
    }
    
    public void dbUpdate()
        throws DataException
    {
        TRACE("dbUpdate()");
        // Pushes any content name or path change into the process context before the row is
        // written, so the server and the database see the same update.
        updateWfProcess();
        getRdbmsApi().getWorkflowItems().update( dbWorkflowItem );
    }
    
    
    public void dbDelete()
        throws DataException
    {
        TRACE("dbDelete()");
        // The server process is removed first, then the row, and dbErase() then clears the cached
        // fields. If the server call throws, the row is kept.
        getWorkflowServerApi().deleteWfProcess(dbWorkflowItem.wfprocessId);
        getRdbmsApi().getWorkflowItems().delete( dbWorkflowItem.directoryItem.directoryId );

        //reset cache
        dbErase();
    }
    
    public void dbInsert()
        throws DataException
    {
        TRACE("dbInsert()");
        // Writes only the row; the server process is created separately, by start().
        getRdbmsApi().getWorkflowItems().insert( dbWorkflowItem );
    }
    
    /**
     * Implements DirectoryObject.save().
     */
    public Object save()
        throws DataException
    {
        Object result = super.save();

        return result;
    }

    /**
     * Implements DirectoryObject.delete().
     */
    public void delete()
        throws DataException
    {
        super.delete();
    }

    /**
     * Implements DirectoryObject.cancel().
     */
    public void cancel()
        throws DataException
    {
        //local wfItem exists but not in db
        if( !isPersistent() && dbWorkflowItem.wfprocessId != null )
        {
            // An item that was never saved can still own a server process created by start(). That
            // process is removed here, because nothing in the database would point to it once the
            // local state is discarded.
            getWorkflowServerApi().deleteWfProcess(dbWorkflowItem.wfprocessId);
        }

        super.cancel();
    }

    /**
     * Workflow stage built from a process activity and its extended attributes
     * publishable, reassign and delegate (each "true" or not).
     */
    public class WorkflowActivity implements WorkflowStageItem
    {
        String  activityName = null;
        String  activityId = null;
        /**
         * Holds Account objects resolved from the activity's assignments; any assignee that cannot
         * be looked up is left out.
         */
        List    assignees = new ArrayList();
        boolean publishable = false;
        boolean rejectable = false;
        boolean transferable = false;

        /**
         * Reads everything once, at construction, so later changes to the activity are not
         * reflected in this object.
         */
        public WorkflowActivity( WfActivity activity )
        {
            activityName = activity.getName();
            activityId = activity.getId().toString();

            // Pick up the custom properties
            String publishableStr = (String)activity.getExtendedAttribute("publishable");
            // Any letter case of "true" counts, for example "TRUE"; a missing attribute means
            // false.
            publishable = publishableStr != null && publishableStr.equalsIgnoreCase("true");
            
            // The account toolbox of the owning site maps workflow resources to portal users and
            // groups.
            Site site = getOwner().getSiteRep();
            AccountToolbox accountToolbox = site.getAccountToolbox();

            // Accepted assignments take priority. If none exist, potential ones are used, so for
            // example two potential assignees and no accepted one gives a list of two.
            WfAssignments assignments = activity.getAssignments().getAssignmentsInState( WfAssignment.State.ACCEPTED );
            
            // Fall back to the potential assignments when none are accepted.
            if (assignments == null || assignments.isEmpty()){
                assignments = activity.getAssignments().getAssignmentsInState( WfAssignment.State.POTENTIAL );
            }
          
            
            //we only pick up the people with accepted or potential accepted assignments
            Iterator assignmentsItr = assignments.iterator();
            while( assignmentsItr.hasNext() )
            {
                // getAssignee returns null when the portal lookup fails, which is why null is
                // checked before adding.
                Account assignee = getAssignee(accountToolbox, ((WfAssignment)assignmentsItr.next()).getAssignee());
                if( assignee != null ) assignees.add(assignee);
            }
                                            
            // check the result signature for a "reject" result.
            // if there's no result signature, then just assume reject is OK.
            rejectable = activity.getResultSignature() != null ? activity.getResultSignature().containsName("reject") : true;

            String isTransferable  = (String)activity.getExtendedAttribute("reassign");
            boolean supportTransfer = isTransferable != null && isTransferable.equalsIgnoreCase("true");
            String isDelegatable = (String)activity.getExtendedAttribute("delegate");
            boolean supportDelegate = isDelegatable != null && isDelegatable.equalsIgnoreCase("true");
            // Either "reassign" or "delegate" set to true is enough to make the stage
            // transferable.
            transferable =  supportTransfer || supportDelegate;
        }
    
        public boolean isTransferable()
        {
            return transferable;
        }
        
        public boolean isRejectable()
        {
            return rejectable;
        }

        public boolean isApproveable()
        {
            // Every stage can be approved; no activity attribute is consulted.
            return true;
        }
    
        public List getAssignmentAccounts()
        {
            // Returns the internal list itself, so changes made by a caller alter this stage.
            return assignees;
        }
    
        /**
         * returns the activity name
         */
        public String getName()
        {
            return activityName;
        }
    
    
        /**
         * Interface WorkflowStageItem implementation
         * 
         * @param defaultValue
         * @return
         */
        public String getName( String defaultValue )
        {
            if( activityName == null )
            {
                return defaultValue;
            }
            else
            {
                return activityName;
            }
        }
        
    
        /**
         * Interface WorkflowStageItem implementation (not supported)
         * 
         * @param newName
         * @throws DataException
         */
        public void setName( String newName )
            throws DataException
        {
            // Stage names come from the workflow server, so renaming always fails here.
            throw new DataEditException("can't setNameString on WorkflowStageItem", newName, null);
        }
        
        /**
         * Interface WorkflowStageItem implementation
         * 
         * @return
         */
        public int getNameMaxLength()
        {
            return 255;
        }
    
        /**
         * @see DirectoryObject#getTypeString()
         */
        public String getTypeString()
        
        {
            return "DirectoryType-1";
        }

        public boolean isPublishable()
        {
            return publishable;
        }
        
        public Object getExternalId()
        {
            return activityId;
        }

        /**
         * The activity id is fixed at construction; the argument is ignored.
         */
        public void setExternalId(Object id)
        {
            // NO-OP
        }

        /**
         * ORGANIZATIONAL_UNIT resources resolve to portal groups and every other type resolves to
         * a portal user. A DataException is logged as a warning and yields null instead of
         * propagating.
         */
        private Account getAssignee(AccountToolbox accountToolbox, WorkflowResource resource)
        {
            Account assignee = null;
            try
            {
                // assuming that the assignee is a user or a group
                assignee = resource.getResourceType().equals(ResourceType.ORGANIZATIONAL_UNIT)
                    ? accountToolbox.getPortalGroup( resource.getResourcePortalId() )
                    : accountToolbox.getPortalUser( resource.getResourcePortalId() );
            }
            catch( DataException de )
            {
                // log it if we couldn't find it and then ignore it
                log.warn("Could not look up user id = " + resource.getResourcePortalId()
                    + " type = " + resource.getResourceType().toString() + " in Portal DB", de );
            }
            return assignee;            
        }
    }
    
    void setContentItem( ContentItem item )
        throws DataException
    {
        // A null item is only logged; execution continues to the lines below.
        if( item == null )
        {
            // there shouldn't be any cases where we
            // do this, so actually throwing an exception
            // would be more appropriate
            logError("setContentItem(null)!");
        }

        // checkModifyOk() runs before any field changes. The item's id code is copied into
        // contentId so the row refers to it.
        checkModifyOk();
        contentItem = item;
        dbWorkflowItem.contentId = contentItem.getUniqueId().getIdCode();
        markModified();
    }
    
    public void overrideStage(String activityId, boolean assignToCurrentUser) throws DataException {
        checkModifyOk();
        // The loaded process object is passed when there is one; otherwise the server is given the
        // stored process id.
        if( processInstance != null )
            processInstance = getWorkflowServerApi().overrideWfProcess(processInstance,activityId,assignToCurrentUser);
        else
            processInstance = getWorkflowServerApi().overrideWfProcess(dbWorkflowItem.wfprocessId,activityId,assignToCurrentUser);
       
        // A null result together with a null target activity is treated as the workflow having
        // been removed, which records a DELETED event.
        if( processInstance == null && activityId == null )
        {
            //workflow complete/removed
            WorkflowEventGenerator wfEventGenerator = new WorkflowEventGenerator(WorkflowEventGenerator.DELETED, (RdbiContentItem) getContentItem());
            wfEventGenerator.generateWorkflowEvent();
        }

        // Reloads from the returned process, which rewrites the row or removes it when the process
        // is gone or complete.
        loadExternalData();
        markModified();
    }

    public void setExternalId( Object externalId )
        throws DataException
    {
        // Does nothing when the id matches the current one. A different id marks the item modified
        // and loads the new process.
        if( dbWorkflowItem.wfprocessId == null || !dbWorkflowItem.wfprocessId.equals(externalId) )
        {
            checkModifyOk();
            // Reset so that the loadExternalData call below actually queries the server instead of
            // returning at once.
            extDataLoaded = false;
            loadExternalData( (String)externalId );
            markModified();
        }
    }


    
    
    /**
     * Load external data once, unless it is already loaded
     */
    private void loadExternalData( String exId )
        throws DataException
    {
        if( !extDataLoaded )
        {
            WorkflowServerApi wfapi = getWorkflowServerApi();
            try
            {
                // With a null id processInstance is left unchanged, so loadExternalData() works on
                // whatever process is already held.
                if( exId != null )
                {
                    log.debug("Load external data for process instance = " + exId );
                    processInstance = wfapi.getWfProcess( exId );
                }
                loadExternalData();
            }
            catch( ExternalDataNotFoundException e )
            {
                //try to get rid of stray references
                delete();
            }

            // Set even after the not-found path has deleted the item, so the lookup is not
            // retried.
            extDataLoaded = true;
        }
    }

    /**
     * Put almost all the logic in here to check the wf process state and
     * update the db or delete the workflowitem from the directory because
     * it is complete
     */
    private void loadExternalData()
        throws DataException
    {
        // Open branch: a process that exists and is not CLOSED_COMPLETED. A null or completed
        // process goes to the cleanup branch below.
        if( processInstance != null  && !processInstance.getState().equals(WfExecutionObject.State.CLOSED_COMPLETED) )
        {
            // Only OPEN_RUNNING activities count, and the first one is taken as the current stage.
            WfActivities activities = processInstance.getActivities().getActivitiesInState( WfExecutionObject.State.OPEN_RUNNING );
            currentActivity = activities != null ? activities.first() : null;
            if( currentActivity != null )
            {
                // stage is the stage field this class inherits; a new WorkflowActivity is built on
                // every load.
                stage = new WorkflowActivity( currentActivity );
                dbWorkflowItem.currentWfactivityId = stage.getExternalId().toString();
                dbWorkflowItem.currentStage = stage.getName();
                // A new set each time, so assignees from an earlier stage do not carry over.
                dbWorkflowItem.assigneeIds = new HashSet();

                log.debug("New Current Activity Name = " + dbWorkflowItem.currentStage );

                List assignments = stage.getAssignmentAccounts();
                // When no assignee could be resolved, -1 is stored as the only id, so the row
                // never has an empty assignee set after this branch.
                if( !assignments.isEmpty() )
                {
                    Iterator assignmentItr = assignments.iterator();
                    while( assignmentItr.hasNext() )
                    {
                        Account account = (Account)assignmentItr.next();
                        dbWorkflowItem.assigneeIds.add( new Integer(account.getId()));
                        log.debug("New Current Assignment = " + account.getLoginName() );
                    }
                }
                else
                    dbWorkflowItem.assigneeIds.add( new Integer(-1));
            }
            else
            {
                //no current activity
                log.debug("No current activity");
                // With no running activity the stage fields are cleared; assigneeIds is cleared in
                // place rather than replaced.
                dbWorkflowItem.currentWfactivityId = null;
                dbWorkflowItem.currentStage = null;
                dbWorkflowItem.assigneeIds.clear();
            }
        
            // Copies the server's process id into the row; this is how start() and setExternalId()
            // get the id persisted.
            dbWorkflowItem.wfprocessId = processInstance.getId().toString();

            ProcessData context = processInstance.getContext();
            try
            {
                // Reads "wfs-priority" from the process context and casts it down to int. A
                // missing or malformed value gives priority 1.
                LongValue priority = (LongValue) context.get("wfs-priority");
                dbWorkflowItem.priority = priority != null
                                          ? (int) priority.getLong()
                                          : 1;
            }
            catch(ValueFormatException vfe)
            {
                dbWorkflowItem.priority = 1;
            }
                
            try
            {
                // Reads "wfs-due-date"; a missing or malformed value leaves the due date null.
                DateTimeValue dueDate = (DateTimeValue)context.get("wfs-due-date");
                dbWorkflowItem.dueDate = dueDate != null ? dueDate.getDateTime().toDate() : null;
            }
            catch(ValueFormatException vfe)
            {
                dbWorkflowItem.dueDate = null;
            }

            // Only persistent items are written here; an unsaved item gets its row from dbInsert()
            // at save time.
            if( isPersistent() )
            {
                dbUpdate();
            }
        }
        else
        {
            log.debug("Deleting process instance");
            // A completed process on an item not already deleted: the row is removed, a COMPLETED
            // event is recorded and the cached fields are erased. A user-driven delete reaches the
            // other branch, so no COMPLETED event is logged for it.
            if( processInstance!= null && processInstance.getState().equals(WfExecutionObject.State.CLOSED_COMPLETED) && !isDeleted() )
            {
            
                //It is a compound operation, but we want to check if the item is deleted without an additional query.
                //Plus we don't want to log the COMPLETE event if a user deletes the item.
                RdbiContentItem item = (RdbiContentItem) getContentItem();
                if( isPersistent() )
                {
                    try
                    {
                        // If the row is already gone, DataNotFoundException skips the event
                        // generation below, and dbErase() still runs.
                        getRdbmsApi().getWorkflowItems().delete( dbWorkflowItem.directoryItem.directoryId );
                        WorkflowEventGenerator wfEventGenerator = new WorkflowEventGenerator(WorkflowEventGenerator.COMPLETED, item);
                        wfEventGenerator.generateWorkflowEvent();
                                
                    }
                    catch (DataNotFoundException dnfe)
                    {
                                // ignore this exception
                    }
                    dbErase();
                }
            }
            else
            {
                // Reached when there is no process (never started, removed, or not found) or when
                // a completed item is already deleted; the row is removed without any event.
                if( isPersistent()  )
                {
                    try
                    {
                        getRdbmsApi().getWorkflowItems().delete( dbWorkflowItem.directoryItem.directoryId );
                    }
                    catch (DataNotFoundException dnfe)
                    {
                        //ignore this exception
                    }
                    dbErase();
                }
                            
            }
        }
    }

    /***
     * if the contentitems name or path has changed, then update the wfprocessdata
     */
    private void updateWfProcess()
        throws DataException,
            ExternalDataException
    {
        // Name and path are null when there is no content item.
        ContentItem anItem = getContentItem();
        String contentItemName = anItem != null ? anItem.getName() : null;
        String contentItemPath = anItem != null ? anItem.getPath("/") : null;

        if( processInstance != null )
        {
            ProcessData processData = processInstance.getContext();
            StringValue nameValue = (StringValue) processData.get("wfs-attach-name");
            String oldName = null;
            try
            {
                oldName = nameValue != null ? nameValue.getString() : null;
            }
            catch(ValueFormatException vfe)
            {
                // do nothing
            }
        
            StringValue pathValue = (StringValue) processData.get("wfs-attach-path");
            String oldPath = null;
            try
            {
                oldPath = pathValue != null ? pathValue.getString() : null;
            }
            catch(ValueFormatException vfe)
            {
                //do nothing
            }

            // The server is called only when the name or path differs from "wfs-attach-name" or
            // "wfs-attach-path". A missing or unreadable stored value counts as null and so always
            // differs.
            if( !contentItemName.equals(oldName) || !contentItemPath.equals(oldPath) )
            {
                getWorkflowServerApi().updateWFProcess(processInstance, contentItemName, contentItemPath);
            }
        }
    }

    
    /**
     * Workflow publicApi
     * 
     * @param templateId
     * @param subject
     * @param dueDate
     * @param priority
     * @param comments
     * @param notificationURL
     * @param nextAssignee
     */
    public void start(String templateId,String subject,Date dueDate,int priority,String comments,String notificationURL,String notificationOpenURL,Account nextAssignee)
        throws DataException
    {
        // Requires contentItem to be set already; its name, UUID and "/"-joined path are sent to
        // the server.
        checkModifyOk();
        String itemName = contentItem.getName();
        String itemId = contentItem.getUUID();
        String itemPath = contentItem.getPath("/");

        String location = null;
        // location joins the names of the portlets showing the item with ", ", for example "News,
        // Home". It stays null when the item is in no portlet.
        Collection portlets = contentItem.getAssociatedPortlets();
        if( !portlets.isEmpty() )
        {
            StringBuffer nameBuf = new StringBuffer(256);
            Iterator iter = portlets.iterator();
            while( iter.hasNext() )
            {
                PortletConfig c = (PortletConfig)iter.next();
                nameBuf.append( c.getPortletName() );
                if( iter.hasNext() )
                {
                    nameBuf.append(", ");
                }
            }
            location = nameBuf.toString();
        }

        // With no next assignee the server receives id -1 and the flag false. A group assignee is
        // detected by the AccountGroup type.
        int nextAssigneeId = -1;
        boolean nextAssigneeIsGroup = false;
        if( nextAssignee != null)
        {
            nextAssigneeId = nextAssignee.getPortalObjectId();
            nextAssigneeIsGroup = nextAssignee instanceof AccountGroup;
        }

        // Creates the server process and keeps the returned instance. loadExternalData() then
        // fills the row from it before the SUBMIT event is recorded.
        processInstance = getWorkflowServerApi().createWfProcess(templateId,subject,itemName,itemId,itemPath, location, dueDate, comments,notificationURL,notificationOpenURL,priority,nextAssigneeId,nextAssigneeIsGroup);
        loadExternalData();
        //generate SUBMIT event here
        WorkflowEventGenerator wfEventGenerator = new WorkflowEventGenerator(WorkflowEventGenerator.SUBMIT, (RdbiContentItem) getContentItem());
        wfEventGenerator.generateWorkflowEvent();
        markModified();
    }

    /**
     * Workflow PublicApi
     * 
     * @param comments
     */
    public void approve(String comments)
        throws DataException
    {
        // Uses the live activity object when both process and activity are loaded, and the stored
        // activity id otherwise.
        checkModifyOk();
        if( processInstance != null && currentActivity != null )
        {
            processInstance = getWorkflowServerApi().approve(currentActivity , comments);
        }
        else
        {
            processInstance = getWorkflowServerApi().approve(dbWorkflowItem.currentWfactivityId , comments);
        }
        loadExternalData();
        markModified();
    }

    /**
     * Workflow PublicApi
     * 
     * @param comments
     */
    public void reject(String comments)
        throws DataException
    {
        // Follows the same selection as approve() but has no checkModifyOk() call before
        // contacting the server.
        if( processInstance != null && currentActivity != null )
        {
            processInstance = getWorkflowServerApi().reject(currentActivity, comments);
        }
        else
        {
            processInstance = getWorkflowServerApi().reject(dbWorkflowItem.currentWfactivityId, comments);
        }

        loadExternalData();
        markModified();
    }

    /**
     * Workflow PublicApi
     */
    public void claim()
        throws DataException
    {
        // Same activity selection as approve(); this method reloads the process but does not call
        // markModified().
        if( processInstance != null && currentActivity != null )
        {
            processInstance = getWorkflowServerApi().claim(currentActivity);
        }
        else
        {
            processInstance = getWorkflowServerApi().claim(dbWorkflowItem.currentWfactivityId);
        }
        
        loadExternalData();
    }

    public boolean isComplete()
    {
        // With no process loaded the item counts as complete.
        return processInstance != null ? processInstance.getState().equals(WfExecutionObject.State.CLOSED_COMPLETED) : true;
    }

    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static field
     * initializers that use it need no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class remoteClassCache;
    
    /** generates workflow events 
     */
    public class WorkflowEventGenerator
    {
        /**
         * Submitted to workflow event
         */
        public static final int SUBMIT = 0;
        /**
         * Completed workflow event
         */
        public static final int COMPLETED = 1;
        /**
         * Deleted from workflow event
         */
        public static final int DELETED = 2;
        /**
         * -1 matches no case in the switch, so an event built with it records nothing.
         */
        private int eventType = -1;
        private RdbiContentItem item = null;
        
        /**
         * WorkflowEventCreator
         * 
         * @param eventType Type of event
         * @param item The content item that this event is associated with
         */
        public WorkflowEventGenerator(int eventType,RdbiContentItem item)
        {
            this.eventType = eventType;
            this.item = item;
        }
        
        /**
         * generateWorkflowEvent
         */
        public void generateWorkflowEvent()
        {
            try
            {
                //events are only recorded for versioned items
                if((item == null) || (!item.isVersioningEnabled()))
                    return;

                DbAccountUser dbAccountUser = null;
                // The current user may be null, in which case the event is inserted with a null
                // account row.
                RdbiAccountUser accountUser = (RdbiAccountUser) getSite().getCurrentUser();
                if(accountUser != null)
                    dbAccountUser = accountUser.getDbAccountUser();
                // Each type writes its own event record against the item's directory row.
                switch(eventType)
                {
                case SUBMIT:
                    RdbiWorkflowSubmittedEvent.insert(getRdbmsApi(),item.getDbDirectoryItem(),dbAccountUser);
                    break;

                case COMPLETED:
                    RdbiWorkflowCompletedEvent.insert(getRdbmsApi(),item.getDbDirectoryItem(),dbAccountUser);
                    break;

                case DELETED:
                    RdbiWorkflowDeletedEvent.insert(getRdbmsApi(),item.getDbDirectoryItem(),dbAccountUser);
                    break;
                
                default:
                    //do nothing
                }

                            
            }
            catch(DataNotFoundException e)
            {
                //silently fail
            }
            catch(DataException e)
            {
                // Only DataNotFoundException is dropped silently; other DataExceptions are logged.
                // Failures never reach the workflow action that triggered the event.
                log.error(e.getMessage(),e);
            }
        }
    }
    
    /**
     * Factory used by the directory layer. createObject builds an unsaved item on a new row with a
     * fresh id, and getObject wraps a row that has already been loaded.
     */
    public static class DirectoryClass extends RdbiDirectoryClass
    {
        public Class getInterface()
        {
            // The interface class is looked up on first use and cached in workflowItemClassCache.
            return workflowItemClassCache==null?workflowItemClassCache=classForName("com.lansadex.content.data.WorkflowItem"):workflowItemClassCache;
        }
        
        public RdbiDirectoryObject createObject( RdbiSiteRep siteRep )
            throws DataException
        {
            return new RdbiWorkflowItemRemote(siteRep, false, new DbWorkflowItem( siteRep.generateUniqueIdValue() ));
        }
        
        public RdbiDirectoryObject getObject( RdbiSiteRep siteRep, DbDirectoryContent content )
            throws DataException
        {
            // The content passed in must be a DbWorkflowItem, or the cast throws
            // ClassCastException.
            return new RdbiWorkflowItemRemote(siteRep, true, (DbWorkflowItem)content);
        }
    }
    
    static Class workflowItemClassCache = null;

}
