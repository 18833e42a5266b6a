package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.external.CreateWorkflowInstanceTask;
import com.lansadex.content.jscomponents.JSControlsClient;
import com.lansadex.content.jscomponents.ProgressBar;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.hydrogen.identifier.ObjectId;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.common.JSVerticalAlignment;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.workflow.definition.Activity;
import com.lansadex.workflow.definition.LinearWorkflowProcess;
import com.lansadex.workflow.definition.Participant;
import com.lansadex.workflow.definition.Participants;
import com.lansadex.workflow.definition.WorkflowProcess;
import com.lansadex.workflow.resource.ResourceType;

import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * CreateWorkflowInstanceClient controls the creation of workflow instances for
 * the given content item
*/
public class CreateWorkflowInstanceClient extends PortalClient implements JSControlsClient {

	private static final Log LOG = LogFactory.getLog(CreateWorkflowInstanceClient.class);

	/**
	 * ArrayList of content items
	 */
	private ArrayList contentItemAttachments = null;

	/**
	 * Subject of the workflow instance
	 */
	private String subject = "";

	/**
	 * User entered comment
	 */
	private String comments = "";

	/**
	 * Workflow due date
	 */
	private ContentItemEdits.DateProperty processDueDate = null;
	/**
	 * Process definition info id
	 */
	private String processDefinitionId = "";

	/**
	 * Activity name
	 */
	private String activityName = "";

	/**
	 * Selected assignee Id
	 */
	private String selectedNextAssigneeId = "";

	private String selectedNextAssigneeClassId = "";

	/**
	 * Selected assignee name
	 */
	private String selectedNextAssigneeName = "";

	/**
	 * Available user selects
	 */
	private String availableUserSelect = "";

	/**
	 * Content item names
	 */
	private String contentItemNames = "";


	private String contentItemPickerParams = "";


	/**
	 * Assignee names
	 */
	private String assigneeNames = "";

	/**
	 * Can Reassign
	 */
	private boolean canReassign = false;

	/**
	 * The ID of a content item editor client that should receive updates on the
	 * workflow instance that is created from this client.
	 */
	private String ciEditorId = null;

	/**
	 * Priority
	 */
	private int priority = 1;

	/**
	 * The content item editor that initiated this application.
	 */
	private ContentItemPortalEditor editor = null;

	/**
	 * The gateway that allows assignees to view the content item.
	 */
	PortalGateway portalGateway = null;

	/**
	 * Stays null until Finish starts the task, and is reset to null once the progress bar reports
	 * completion; it is non-null only while a submission is running.
	 */
	private CreateWorkflowInstanceProgressBar cwiProgressBar = null;

	private static final CreateWorkflowInstanceClientFactory factory = new CreateWorkflowInstanceClientFactory();

	/**
	 * Action ids for the page; id 0 closes the client.
	 */
	public static final int ACTION_FINISH = 100;

	public static final int ACTION_ADD_CONTENT_ITEM = 101;

	public static final int ACTION_SELECT_NEXT_ASSIGNEE = 102;

	public static final int ACTION_PROGRESS_BAR_COMPLETE = 103;

	private static final String PARAM_SUBJECT = "subject";
	private static final String PARAM_COMMENTS = "comments";
	private static final String PARAM_CIID = "ciid";
	private static final String PARAM_CIEID = "cieid";
	private static final String PARAM_PRIORITY = "priority";

	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_NORMAL = 1;
	public static final int PRIORITY_HIGH = 2;


	private CreateWorkflowInstanceClient(Session session, ContentItem contentItem, WorkflowProcess processDefinition, String cieid, PortalGateway gateway) throws DataException {
		super(new Application(session));
		ciEditorId = cieid;
		if (processDefinition != null) {
			ArrayList contentItems = new ArrayList();
			contentItems.add(contentItem);

			setAttachmentDetail(contentItems);
			subject = "";
			processDefinitionId = processDefinition.getId().toString();

			// Get the first participants/assignees
		 	Activity activity = (Activity)LinearWorkflowProcess.list(processDefinition).get(1);

			setAssignmentDetail(activity.getParticipants());
			activityName = activity.getName();
			portalGateway = gateway;
			messageType = 0;
		} else {
			// With no workflow template found, the client still opens, showing an error message
			// (type 1) in place of a form.
			messageType = 1;
			message = StringResource.get("WorkflowTemplateNotFound");

			// Send the message to the content item editor if it exists
			updateCIEditor(null);
		}
	}


	public static CreateWorkflowInstancePage getCreateWorkflowInstancePage(HttpServletRequest request, HttpServletResponse response) {
		return(CreateWorkflowInstancePage)getHttpPage(factory, request, response);
	}


	protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
		if (!super.updateState(request, response)) {
			return false;
		}

		// These overwrite the stored values on every request, so an absent parameter makes them
		// null.
		subject = request.getParameter(PARAM_SUBJECT);
		comments = request.getParameter(PARAM_COMMENTS);

		priority = getIntParameter(request, PARAM_PRIORITY);
		// Due date fields are read under the property id 104.
		processDueDate = ContentItemPortalClient.getDateProperty(request, 104);

		// Each request clears the previous message, so an error is shown only for the request that
		// produced it; the constructor's "no workflow template" message stays, as nothing can change it.
		if (processDefinitionId.length() > 0) {
			messageType = 0;
			message = "";
		}

		return true;
       	}


	/**
	 * Updates the page in preparation for construction of the HTML document.
	 */
	protected boolean updatePage() {
		CreateWorkflowInstancePage page = new CreateWorkflowInstancePage(this);
		if (!super.updatePage(page)) {
			return false;
		}
		// If the progress bar is visible
		if (cwiProgressBar != null) {
			cwiProgressBar.initialize();
			page.progressBarHTML = cwiProgressBar.getInitHTML();
		}

		page.processDefinitionId = processDefinitionId;
		page.subject = subject;
		page.comments = comments;
		page.processDueDate = processDueDate;
		page.activityName = activityName;
		page.selectedNextAssigneeId = selectedNextAssigneeId;
		page.selectedNextAssigneeClassId = selectedNextAssigneeClassId;
		page.selectedNextAssigneeName = selectedNextAssigneeName;
		page.availableUserSelect = availableUserSelect;
		page.contentItemNames = contentItemNames;
		page.contentItemPickerParams = contentItemPickerParams;
		page.availableUserSelect = availableUserSelect;
		page.assigneeNames = assigneeNames;
		page.canReassign = canReassign;
		page.priority = priority;
		this.page = page;
		return true;
	}


	/**
	 * Returns an XML document that contains the modified portions of the page.
	 *
	 * @param objectName	Unused.
	 * @return			XML document with the updated progress bar state
	 */
	public String executeXMLActions(HttpServletRequest request, HttpServletResponse response, String objectName) {
		// Refresh the progress bar state before generating the update
		cwiProgressBar.initialize();
		return cwiProgressBar.getUpdateXML();
	}


	/**
	 * Performs actions requested through the application.
	 *
	 * @param request	The client's HTTP request.
	 * @param response	The client's HTTP response that will receive the page.
	 * @return <CODE>false</CODE> if the client should be closed without displaying a page.
	 */
	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {

		int actionId = getActionId(request);

		try {
			switch (actionId) {
			case 0:
				close();
			break;
			case ACTION_FINISH:
				createProcessInstance(request, response);
			break;
			case ACTION_ADD_CONTENT_ITEM:
				updateContentItemAttachmentList(request);
			break;
			case ACTION_SELECT_NEXT_ASSIGNEE:
				setNextAssignee(request);
			break;
			case ACTION_PROGRESS_BAR_COMPLETE:
				// Results are read and passed to the editor before close, because completion
				// clears the progress bar.
				completeCreateWorkflowInstance();
				close();
			break;
			default:
				return super.executeActions(request, response);
			}
			return true;
		} catch (ContentException e) {
			if (e.hasUserMessage()) {
				message = e.getMessage();
			} else {
				message = StringResource.get("WorkflowCreateInstanceError");
			}
			messageType = 1;
		}
		return true;
	}

	/**
	 * Finishes the workflow instance creation once the progress bar completes:
	 * reports any error from the task and passes the created WorkflowItem to the
	 * content item editor.
	 *
	 * @throws DataException
	 */
	private void completeCreateWorkflowInstance() throws DataException {
		CreateWorkflowInstanceTask task = cwiProgressBar.getTask();
		CreateWorkflowInstanceTask.Result result = task.getResult();
		Throwable e = result.exception;
		WorkflowItem workflowItem = result.workflow;

		// If an error occurred during the sumbission
		if (e != null) {
			// If it is a ContentException with usable message,
			// display the user-friendly message
			if (e instanceof ContentException && ((ContentException)e).hasUserMessage()) {
				message = e.getMessage();
			}
			// Otherwise, display a generic error message and put the actual
			// exception in the logs to aid in troubleshooting
			else {
				LOG.error("Failed to create workflow instance", e);
				message = StringResource.get("WorkflowCreateInstanceError");
			}
			messageType = 1;
		}
		// Update the content item editor if one is registered
		updateCIEditor(workflowItem);
		cwiProgressBar = null;
	}

	/**
	 * Sets the information on the assignee selected by the user
	 *
	 * @param request	HTTP request
	 */
	private void setNextAssignee(HttpServletRequest request) {
		// Get assginee id
		selectedNextAssigneeId = request.getParameter("snaid");

		// Get assginee name
		selectedNextAssigneeName = request.getParameter("snan");

		// Get assignee cid
		selectedNextAssigneeClassId = request.getParameter("snacid");

	}


	/**
	 * Updates the list of content items newly added by user.
	 *
	 * @param request	HTTP request
	 */
	private void updateContentItemAttachmentList(HttpServletRequest request) throws DataException {

		ArrayList contentItems = new ArrayList();

		String contentItemIds = request.getParameter("ciids");

		// Retrieve the unique Ids of the content items to be attached
		StringTokenizer tokenizer = new StringTokenizer(contentItemIds, ";");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			ContentItem contentItem = (ContentItem)session.getSite().getUniqueObject(session.getSite().makeUniqueId(id));
			contentItems.add(contentItem);
		}
		setAttachmentDetail(contentItems);
	}

	/**
	 * Starts a task that creates a process instance and shows its progress in a
	 * progress bar.
	 *
	 * @param request	HTTP request
     * @param response  HTTP response
	 */
	private void createProcessInstance(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException {

		// Only the first attachment is submitted to the workflow task.
		ContentItem contentItem = (ContentItem)contentItemAttachments.iterator().next();
		String nextAssigneeId = selectedNextAssigneeId;
		String nextAssigneeClassId = selectedNextAssigneeClassId;

		// Process due date
		Date dueDate = null;
		try {
			dueDate = (processDueDate == null) ? null : processDueDate.getDate();
		} catch (ParseException pe) {
			// An unparsable due date is dropped and the instance is created with no due date.
			dueDate = null;
		}

		// Retrieve the selected assignee, class id "2" denoting a group
		AccountToolbox atb = session.getSite().getAccountToolbox();

		Account nextAssignee = null;
		if (nextAssigneeId != null && nextAssigneeId.length() != 0 && nextAssigneeClassId != null && nextAssigneeClassId.length() != 0) {
			// Class id "2" selects a portal group; anything else is treated as a portal user. The
			// id must be numeric or parseInt throws.
			nextAssignee = nextAssigneeClassId.equals("2") ? atb.getPortalGroup(Integer.parseInt(nextAssigneeId)) : atb.getPortalUser(Integer.parseInt(nextAssigneeId));
		}

		String notificationURL = null;
		String notificationPreviewURL = null;
		if (this.portalGateway != null) {
			String rawUrl = new StringBuffer().append("ciEditor.jsp?ciid=")
													.append(contentItem.getUUID()).toString();

			// The preview path starts with "/" while the editor path does not; both are passed to
			// the gateway as they stand.
			String rawUrl2 = new StringBuffer().append("/previewContentItem.jsp?ciid=")
													.append(contentItem.getUUID()).toString();
			try {
				notificationURL = this.portalGateway.gatewayContentURL(rawUrl);
				notificationPreviewURL = this.portalGateway.gatewayContentURL(rawUrl2);
			}
			// If this exception occurs, log it and do not send a gateway'd URL
			// to the workflow system
			catch (MalformedURLException mue) {
				LOG.error("Invalid gateway url", mue);
			}
		}

		// If a content item editor is open, use the content item from that editor.
		boolean foundCIEditor = false;
		if (this.ciEditorId != null && this.ciEditorId.length() > 0) {
			try {
				Client client = Client.get(this.ciEditorId);
				this.editor = (ContentItemPortalEditor)client.getApplication();

				// If the editor contains a modified version, check it in now
				if (editor.getContentItem().getVersion().getActiveVersion().isCheckedOut()) {
					editor.checkin(this.comments, false);
					((ContentItemPortalClient)client).cancelLocks();
				}
				// The editor's item replaces the attachment, so the editor's copy is what the task
				// uses.
				contentItem = editor.getContentItem();

				foundCIEditor = true;
			}
			catch (DoesNotExistException dnee) {
				// The editor is no longer open; fall back to the content item's active version
			}
		}

		// If no content item editor is open, then just make sure that the active version
		// of the content item is checked in
		if (!foundCIEditor) {
			ActiveVersion version = contentItem.getVersion().getActiveVersion();
			if (version.isCheckedOut()) {
				// Checking in and then uncheckout leaves the active version saved and no longer
				// checked out.
				version.checkin(comments);
				version.uncheckout();
			}
		}

		// Pass the UI information to the task object
		CreateWorkflowInstanceTask task = new CreateWorkflowInstanceTask(session.getSite(), contentItem, dueDate, nextAssignee, processDefinitionId, subject, priority, comments, notificationURL, notificationPreviewURL);

		// Execute the task in a progress bar
		this.cwiProgressBar = new CreateWorkflowInstanceProgressBar(this, request, response, task);
	}

	/**
	 * Tells the content item editor that instanced this application, if any, that the
	 * workflow instance has been created and is managing this content item.
	 *
	 * @param workflow		the workflow instance that is managing the object
	 * @throws DataException
	 */
	private void updateCIEditor(WorkflowItem workflow) throws DataException {

		// Inform the editor that submitted this application that the
		// workflow instance was created and the editor is now managed
		// by this workflow instance
		if (this.editor != null) {
			this.editor.initializeWorkflowInfo(workflow);
		}
	}

	/**
	 * Sets the content item information
	 * @param contentItems the list of content items that are attachments to this workflow
	 */
	private void setAttachmentDetail(ArrayList contentItems) throws DataException {

		Iterator ciItr = contentItems.iterator();

		StringBuffer ciNameList = new StringBuffer();
		StringBuffer ciPickerParams = new StringBuffer();

		String temp = null;

		int i = 0;
		while (ciItr.hasNext()) {
			ContentItem contentItem = (ContentItem)ciItr.next();
			ciNameList.append(contentItem.getName());

			if (ciItr.hasNext()) {
				ciNameList.append(", ");
			}

			// Add parameters for the ContentItemPicker
			String contentItemId = contentItem.getUniqueId().uniqueString();
			// Picker parameters are numbered from 0; two items give itemId0, isCheckedItem0,
			// itemId1, isCheckedItem1.
			ciPickerParams.append("&itemId" + i + "=" + contentItemId);
			ciPickerParams.append("&isCheckedItem" + i + "=" + "true");
			i++;
		}
		// The total item count passed to the picker is one more than the number of items
		temp = Integer.toString(i + 1);
		ciPickerParams.append("&totalItemCount=" + temp);

		this.contentItemPickerParams = ciPickerParams.toString();
		this.contentItemNames = ciNameList.toString();

		this.contentItemAttachments = contentItems;
	}


	/**
	 * Creates a string of participant links separated with commas. This string is displayed in HTML.
	 *
	 * @param participants	list of participants in the activity
	 * @throws DataException
	 */
	private void setAssignmentDetail(Participants participants) throws DataException {

		boolean canReassign = false;
		StringBuffer displayList = new StringBuffer();
		StringBuffer assignees = new StringBuffer();

		Iterator assigneeItr = participants.values().iterator();
		while (assigneeItr.hasNext()) {
			Participant participant = (Participant)assigneeItr.next();
			int objectId = participant.getResourcePortalId();
			String resourceName = participant.getResourceRealName() != null ? participant.getResourceRealName() : participant.getResourceName();
			String classId = "1";

			// If the participant is the creator
			if (participant.getResourceType().equals(ResourceType.ROLE)
					&& participant.getResourceId().equals(new ObjectId("6611e2f6-17ef-11d9-a17f-000a959cf346"))) {
				// Get the creator's object id
				objectId = getSession().getUser().getAccount().getPortalObjectId();
				resourceName = getSession().getUser().getAccount().getName();
			}
			// If the participant is a group, render as OU
			else if (participant.getResourceType().equals(ResourceType.ORGANIZATIONAL_UNIT)) {
				// Class id "2" marks a group, the same value createProcessInstance reads back to
				// choose getPortalGroup.
				classId = "2";
				// A group or more than one participant allows a different next assignee to be
				// picked.
				canReassign = true;
			}
			assignees.append("<pt:openerLink target='_blank' xmlns:pt='http://www.lansadex.com/xmlschemas/ptui/' pt:objectID='" + objectId + "' pt:classID='" + classId + "' pt:mode='2'>" + HtmlText.escape(resourceName) + "</pt:openerLink>");

			// Class id and object id pairs of the available assignees
			displayList.append(classId + "," + objectId);

			if (assigneeItr.hasNext()) {
				assignees.append(", ");
				displayList.append(",");
				canReassign = true;
			}
		}
		this.availableUserSelect = displayList.toString();
		this.assigneeNames = assignees.toString();
		this.canReassign = canReassign;
	}

	/**
	 * Extends {@link com.lansadex.content.jscomponents.ProgressBar}
	 */
	public static class CreateWorkflowInstanceProgressBar extends ProgressBar {
		private CreateWorkflowInstanceTask task;
		double pctComplete = 0;
		/**
		 * Each poll without a result adds cntr percent; the step grows by 10 below 50% and halves
		 * afterwards: 10%, 30%, 60%, 80%, 90%, and so on.
		 */
		private double cntr = 10;

		/**
		 * Create a progress bar that represents execution of a new CreateWorkflowInstanceTask
		 * task.
		 */
		public CreateWorkflowInstanceProgressBar(HttpClient client, HttpServletRequest request, HttpServletResponse response,
				CreateWorkflowInstanceTask task) {
			super(client, request, response, 1);

			this.task = task;

			// The task starts as soon as the bar is built, before any page shows it.
			task.start();
			this.progressBar.setProgressMessage(StringResource.get("WorkflowSubmitProgress"));
		}

		/**
		 * Updates the progress bar state. The percentage grows gradually while the
		 * task has no result and is set to 100% once it has one; the bar is marked
		 * complete when the task is done.
		 */
		public void initialize() {
			CreateWorkflowInstanceTask.Result result = this.task.getResult();
			if (result != null) {
				// A result forces 100% even before isDone reports true, so completion is signalled
				// only by isDone.
				this.pctComplete = 1.0;
			}
			else {
				this.pctComplete += cntr / 100;
				cntr = this.pctComplete < 0.5 ? cntr + 10 : cntr / 2;
			}

			NumberFormat pctFormat = NumberFormat.getPercentInstance(StringResource.getContextLocale());
			this.progressBar.setStatusMessage(pctFormat.format(this.pctComplete));
			this.progressBar.setStatusMessagePositioning(JSVerticalAlignment.CENTER);
			// The bar is 200 pixels wide at 100%; 0.3 gives 60 pixels.
			this.progressBar.setProgressBarWidth((int)(this.pctComplete * 200));

			boolean isDone = this.task.isDone();
			this.progressBar.setIsComplete(new Boolean(isDone));

			// When the task is done, call ProgressBarComplete() after drawing
			if (isDone) {
				// ProgressBarComplete() on the page is expected to send
				// ACTION_PROGRESS_BAR_COMPLETE.
				this.progressBar.setAfterDrawAction(new JSJavaScriptAction("ProgressBarComplete()"));
			}


			JSAction reloadAction = actionGenerator.generateAction(null);
			this.progressBar.setReloadAction(reloadAction);
		}

		/**
		 * Returns the task that is being executed in the progress bar.
		 *
		 * @return Task		The task that implements the operation
		 */
		public CreateWorkflowInstanceTask getTask() {
			return this.task;
		}
	}

	/**
	 * Creates an instance of this client based upon HTTP parameters.
	 */
	protected static class CreateWorkflowInstanceClientFactory extends PortalClient.PortalClientFactory {
		public HttpPage createHttpPage(String message) {
			return new CreateWorkflowInstancePage(message);
		}

		public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws DataException, ContentException {

			Session session = getSession(request, response);
			Site site = session.getSite();

			String contentItemId = request.getParameter(PARAM_CIID);
			String cieid = request.getParameter(PARAM_CIEID);

			ContentItem contentItem = null;
			WorkflowProcess processDefinition = null;
			PortalGateway gateway = null;

			// Without ciid there is no item or process, and the client opens in its
			// template-not-found state.
			if (contentItemId != null) {
				contentItem = (ContentItem)site.getUniqueObject(site.makeUniqueId(contentItemId));
				WorkflowToolbox wfToolbox = site.getWorkflowToolbox();

				Folder wfFolder = contentItem.getContainer();
				WorkflowItemTemplate csProcessDefinitionInfo = wfToolbox.findWorkflowItemTemplate(wfFolder, true);
				if (csProcessDefinitionInfo != null) {
					processDefinition = csProcessDefinitionInfo.getWorkflowProcess();
					// Retrieve the configured My Activities gateway
					gateway = MBeanServerStartup.getPortalConnector().getMyActivitesGateway();

					// If the gateway is configured and a portal Object ID is not configured,
					// use the portlet id from the portlet context
					try {
						// A negative portal object id means none is configured, so the id of the
						// current portlet is used.
						if (gateway != null && gateway.getPortalObjectId() < 0) {
							IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
							IPortletRequest portletRequest = portletContext.getRequest();
							gateway.setPortalObjectId(portletRequest.getPortletID());
						}
					}
					catch (Exception e) {
						// Failing to set up the gateway URL is logged and does not stop
						// the client from being created
						LOG.error("Failed to generate gateway URL", e);
					}
				}
			}
			CreateWorkflowInstanceClient client = new CreateWorkflowInstanceClient(session, contentItem, processDefinition, cieid, gateway);
			return client;
		}
	}
}
