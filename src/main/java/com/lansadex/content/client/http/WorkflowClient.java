/*
 * Edits the workflow settings of one folder: its process definition, whether its items may be
 * published outside workflow, and whether it inherits workflow from its parent. The factory loads
 * the folder named by the fid parameter, and the constructor reads its current template and flags
 * into fields. Actions 101 to 103 change only these fields and set propertiesChanged.
 * ACTION_FINISH writes them through saveChanges, while action 0 closes without saving. Each change
 * of definition rebuilds HTML security warnings from the definition's owner and participants
 * checked against the folder's permissions, and updatePage copies everything onto a WorkflowPage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.external.WorkflowServerApi;
import com.lansadex.content.data.external.error.ExternalAuthenticationException;
import com.lansadex.content.data.external.error.ExternalDataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.workflow.definition.Activity;
import com.lansadex.workflow.definition.Participant;
import com.lansadex.workflow.definition.Participants;
import com.lansadex.workflow.definition.RedefinableHeader;
import com.lansadex.workflow.definition.WorkflowProcess;
import com.lansadex.workflow.resource.ResourceType;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The client for workflow properties information.
 */
public class WorkflowClient extends PortalClient {
	
	//--------------------------------------------------------
	// Static members
	//--------------------------------------------------------
	
	private final static Log LOG = LogFactory.getLog(WorkflowClient.class);

	//--------------------------------------------------------
	// Private data members
	//--------------------------------------------------------
	
	protected String processDefinitionId = "";
	private String processDefinitionName = "";
	private String processDefinitionDescription = "";

	/**
	 * The folder being edited; every permission check, attribute write and template change in this
	 * class targets it.
	 */
	private Folder folder = null;
	private String folderUUID = "";
	private String folderName = "";
	private String folderID = "";
	
	/**
	 * Prefix for the icon images in the warnings; it is null when the client comes from
	 * createHttpClient(Session, Folder), and the icons are then empty strings.
	 */
	private String portalImageServerUri = "";
	/**
	 * This flag is written to the folder as WORKFLOW_PUBLISHABLE only when a definition is
	 * attached without inheritance, and it is reset to false whenever the definition is cleared.
	 */
	protected boolean canPublishNotInWorkflow = false;
	protected boolean inheritWorkflow = false;
	protected boolean canInheritWorkflow = false;
	protected boolean propertiesChanged = false;
	
	private boolean isFromPortletWizard = false;
	
	/**
	 * Holds HTML warning strings. It is rebuilt in place, so every page built by updatePage shares
	 * this same list object.
	 */
	private ArrayList securityWarnings = new ArrayList();

	//--------------------------------------------------------
	// Constructor
	//--------------------------------------------------------
	
	private WorkflowClient(Session session, Folder folder, String portalImagesURI, boolean isFromPortletWizard) 
		throws DataException {
		
		super(new Application(session));
		
		this.folder = folder;
		this.folderUUID = folder.getUUID();
		this.folderName = folder.getName();
		this.folderID = folder.getUniqueId().uniqueString();
		this.portalImageServerUri = portalImagesURI;
		this.isFromPortletWizard = isFromPortletWizard;

		this.message = "";
		this.messageType = 0;
		
		WorkflowItemTemplate existingDefinition = session.getSite().getWorkflowToolbox().
			findWorkflowItemTemplate(folder, true);
		
		// The id is set before setProcessDefinitionInfo because, when there is no definition, that
		// call resets the id to "". A folder with no template therefore ends up with an empty id,
		// not null.
		this.processDefinitionId = existingDefinition == null ? null : (String) existingDefinition.getExternalId();
		
		setProcessDefinitionInfo( existingDefinition == null ? null : existingDefinition.getWorkflowProcess() );										  

		// A folder whose container is the root has nothing to inherit from, so canInheritWorkflow
		// is false and inheritWorkflow stays false.
		this.canInheritWorkflow = !folder.getContainer().isRoot();
		
		if ( canInheritWorkflow ) {
			Boolean inherit = (Boolean)this.folder.getKeyedAttribute(AttributeKeys.INHERIT_WORKFLOW);
			// A missing attribute counts as inheriting; only an explicit FALSE turns inheritance
			// off.
			if (inherit == null || inherit.booleanValue() == true) {
				this.inheritWorkflow = true;
			}
		}

		// This must run after setProcessDefinitionInfo. That call clears canPublishNotInWorkflow
		// when there is no definition, and this one reloads the flag from the template's folder
		// when there is one.
		setFolderInfo( existingDefinition );
		
		this.defaultMessage();
		
	}

	private void defaultMessage() {

		// When opened from the portlet wizard, a notice containing the folder's "/"-separated path
		// is shown with messageType 3. If the path cannot be read, the message falls back to
		// empty.
		if (isFromPortletWizard) {
			try {
				String[] param = new String[1];
				param[0] = folder.getPath("/");
			
				this.message = StringResource.get("WorkflowFolderPropertiesNotice", param);
				this.messageType = 3;
			}
			catch (DataException de) {
				this.message = "";
				this.messageType = 0;
				LOG.debug("Could not get path for folder");
			}
			
		} else {
			this.message = "";
			this.messageType = 0;
		}
		
	}

	//--------------------------------------------------------
	// Actions
	//--------------------------------------------------------

	public static final int ACTION_FINISH = 100;
	public static final int ACTION_SELECT_DEFINITION = 101;
	public static final int ACTION_REMOVE_DEFINITION = 102;
	public static final int ACTION_SET_INHERIT_WORKFLOW = 103;
	
	private static final String VALUE_ON = "on";
	/**
	 * Request parameter names: the chosen definition id, the publishable checkbox, the folder's
	 * unique id string, and the inheritance checkbox.
	 */
	private static final String PARAM_DEFINITION_ID = "pdid";
	private static final String PARAM_PUBLISHABLE = "wfp";
	private static final String PARAM_FOLDER_ID = "fid";
	private static final String PARAM_INHERIT_WORKFLOW = "inheritWorkflow";

	//--------------------------------------------------------
	// Factory methods
	//--------------------------------------------------------
	
	private static final WorkflowClientFactory factory = new WorkflowClientFactory();
	
	public static WorkflowPage getWorkflowPage(HttpServletRequest request,
											  HttpServletResponse response) {
		
        return (WorkflowPage) PortalClient.getHttpPage(factory, request, response);
	
	} 

	//--------------------------------------------------------
	// HttpClient overrides
	//--------------------------------------------------------
	
    protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
		
        if (!super.updateState(request, response)) {
            return false;
        }
		
		String wfPublishable = request.getParameter(PARAM_PUBLISHABLE);

		// Unchecked checkboxes are not submitted, so a missing parameter means false once the form
		// is posted; a request without an action keeps the folder's flag.
		if (HttpClient.getActionId(request) != -1)
			this.canPublishNotInWorkflow = wfPublishable != null && wfPublishable.equals(VALUE_ON);
		
        return true;
    }

	protected boolean updatePage() {

		// The page is built from this client, unlike the factory's createHttpPage, which builds
		// one from a message only.
		WorkflowPage page = new WorkflowPage(this);
    
		if (!super.updatePage(page)) {
			return false;
		}
		
		page.processDefinitionId = this.processDefinitionId;
		page.processDefinitionName = this.processDefinitionName;
		page.processDefinitionDescription = this.processDefinitionDescription;

		page.folderUUID = this.folderUUID;
		page.folderName = this.folderName;
		page.folderID = this.folderID;

		page.canPublishNotInWorkflow = this.canPublishNotInWorkflow;

		// The list is passed by reference, not copied, so a later rebuild of the warnings also
		// changes what this page holds.
		page.securityWarnings = this.securityWarnings;
		page.canInherit = this.canInheritWorkflow;
		page.inheritWorkflow = this.inheritWorkflow;
		page.propertiesChanged = this.propertiesChanged;

		this.page = page;
		return true;

  } 

    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
		
		// Resetting the message at the start of every action keeps an earlier error from carrying
		// over and restores the wizard notice.
		this.defaultMessage();
		
		int actionId = HttpClient.getActionId(request);
		
		try {
			switch (actionId) {
				// Action 0 closes and discards any field changes, because saveChanges is not
				// called.
				case 0:
					this.message = "";
					this.messageType = 0;
					this.close(); 
					break;
				case ACTION_FINISH:
					// If saveChanges throws, the catch below sets the error message and close() is
					// skipped, so the user stays on the page with their choices intact.
					this.saveChanges();	
					
					this.message = "";
					this.messageType = 0;
					this.close(); 
					break;
				case ACTION_SELECT_DEFINITION:
					this.setProcessDefinition(request);
					this.propertiesChanged = true;
					break;
				case ACTION_REMOVE_DEFINITION:
					this.removeProcessDefinition();
					this.propertiesChanged = true;
					break;
				case ACTION_SET_INHERIT_WORKFLOW:
					setInheritWorkflow(request);
					this.propertiesChanged = true;
					break;
				default:
					// The result of the superclass is ignored; this method returns true in every
					// case.
					super.executeActions(request, response);
					break;
			}	
		} catch (DataException de) {
			LOG.error(de.getMessage(), de);
			this.message = de.getMessage();
			this.messageType = 1;
		} catch (ContentSecurityException cse){
			this.message = cse.getMessage();
			this.messageType = 1;
		}
	
        return true;

    } 
	
	protected void saveChanges() throws DataException, ContentSecurityException {
		
		// The permission is checked before any write, so a denied user leaves the folder and its
		// template untouched.
		session.getUser().checkPermission(folder, Permission.WORKFLOW);

		if (inheritWorkflow)
			this.saveChangesInheritWorkflow();
		else
			this.saveChangesNoInheritWorkflow();
		
	}
	
	protected void saveChangesInheritWorkflow() throws DataException {
		
		folder.edit();

		//Ensure the child does not have an attached workflow
		WorkflowItemTemplate attachedDefinition = session.getSite().getWorkflowToolbox().
			getWorkflowItemTemplate(folder);
		// An inheriting folder keeps no template of its own, so any template attached directly to
		// it is deleted.
		if (attachedDefinition != null)
			attachedDefinition.delete();

		// null indicates that canPublishNotInWorkflow has not been
		// explicitly set for this folder, so use the ancestor's value
		folder.setKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE, null);

		//Indicate that workflow info should be inherited at run-time
		folder.setKeyedAttribute(AttributeKeys.INHERIT_WORKFLOW, Boolean.TRUE);

		folder.save();
		folder.cancel();
		
	}
	
	protected void saveChangesNoInheritWorkflow() throws DataException {

		// This looks up only the template attached to this folder, before editing starts. Its
		// external id is compared below with the chosen id.
		WorkflowItemTemplate existingDefinition = session.getSite().getWorkflowToolbox().
			getWorkflowItemTemplate(folder);

		folder.edit();
		
		folder.setKeyedAttribute(AttributeKeys.INHERIT_WORKFLOW, Boolean.FALSE);
		
		// Example: with no id chosen and an existing template, the template is deleted and the
		// publishable flag is cleared. With no id and no template, only INHERIT_WORKFLOW=FALSE is
		// saved.
		if ((processDefinitionId == null) || processDefinitionId.equals("")) {

			if (existingDefinition != null) {
				existingDefinition.delete();
				folder.setKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE, null);
			}

		} else {

			//True if items in the folder may be published outside of workflow
			Boolean pubNotInWorkflow = null;
			
			// If a process definition is set, it will remain for the current folder.			
			WorkflowItemTemplate processDefinition = null;
			
			// Example: if the chosen id is "A" and the existing template is "A", that template is
			// reused. If the existing template is "B", it is deleted and a new template for "A" is
			// created and saved.
			if (existingDefinition != null) {
				if (!processDefinitionId.equals((String) existingDefinition.getExternalId()))
					existingDefinition.delete();	// If there's a different process definition set, delete it.
				else
					processDefinition = existingDefinition;	// Else re-use the existing definition.
			}
			
			if (processDefinition == null) {
				
				processDefinition = session.getSite().getWorkflowToolbox().
					createWorkflowItemTemplate(folder, processDefinitionId);
				
				processDefinition.save();
				processDefinition.cancel();

			}
			
			// The publishable flag is stored explicitly as TRUE or FALSE whenever a definition is
			// set. The null value, which defers to an ancestor, is used only when no definition is
			// set.
			pubNotInWorkflow = canPublishNotInWorkflow ? Boolean.TRUE : Boolean.FALSE;
			
			folder.setKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE, pubNotInWorkflow);
			
		}

		folder.save();
		folder.cancel();

	}
	
	private void setInheritWorkflow(HttpServletRequest request) throws DataException {
	
		// When the folder cannot inherit, the request is ignored and every field keeps its value.
		if (canInheritWorkflow) {

			String inheritParam = request.getParameter(PARAM_INHERIT_WORKFLOW);
			this.inheritWorkflow = inheritParam != null && inheritParam.equals(VALUE_ON);
			
			// The definition that applies to the parent container is loaded whether the box was
			// checked or unchecked, so it also becomes the starting choice when inheritance is
			// turned off.
			WorkflowItemTemplate attachedDefinition = session.getSite().getWorkflowToolbox().
				findWorkflowItemTemplate(folder.getContainer(), false);
			
			this.processDefinitionId = attachedDefinition != null ?	(String) attachedDefinition.getExternalId(): null;

			this.setProcessDefinitionInfo();

			// When the parent has no template, the id is null, so setProcessDefinitionInfo clears
			// every field including canPublishNotInWorkflow, and this call then changes nothing.
			this.setFolderInfo(attachedDefinition);
			
		}
	}

	private void setProcessDefinition(HttpServletRequest request) throws DataException {

		// A missing or empty pdid parameter has the same effect as removing the definition,
		// because setProcessDefinitionInfo then clears the fields.
		this.processDefinitionId = request.getParameter(PARAM_DEFINITION_ID);

		this.setProcessDefinitionInfo();
	
	}

	private void removeProcessDefinition() throws DataException {

		this.processDefinitionId = "";  // Destroy the chosen process definition.

		this.setProcessDefinitionInfo();
	
	}

	private void setProcessDefinitionInfo() 
		throws ExternalAuthenticationException, ExternalDataException, DataException {

		WorkflowProcess processDefinition = null;
		
		// The workflow server is queried only when an id is set, and a new WorkflowServerApi is
		// built for each lookup.
		if (!(processDefinitionId == null) && !processDefinitionId.equals("")) {
			WorkflowServerApi wfServerApi = new WorkflowServerApi(session.getSite());
			processDefinition = wfServerApi.getProcessDefinition(processDefinitionId);
		}
		
		setProcessDefinitionInfo( processDefinition );
		
	}
	
	private void setProcessDefinitionInfo(WorkflowProcess processDefinition) throws DataException { 
		
		if( !( processDefinition == null ) && !processDefinition.equals("") ) {
			processDefinitionName = processDefinition.getName();
			processDefinitionDescription = processDefinition.getDescription();
		} else {
			// Clear out the process definition properties
			this.processDefinitionId = "";
			// Clearing the id here is why callers set processDefinitionId before calling this
			// method.
			this.processDefinitionName = "";
			this.processDefinitionDescription = "";
			this.canPublishNotInWorkflow = false;
		}
		
		// Rebuild the security warnings
		this.setSecurityWarnings(processDefinition);
		
	}
	
	private void setFolderInfo(WorkflowItemTemplate definition) throws DataException { 

		if (definition != null) {

			Folder wfFolder = definition.getFolder();
			
			// The flag is read from the folder the template reports, which may not be this.folder.
			// A missing attribute means false.
			Boolean pubNotInWorkflow = (Boolean) wfFolder.getKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE);
			this.canPublishNotInWorkflow = pubNotInWorkflow != null ? pubNotInWorkflow.booleanValue() : false;

		}
		
	}
	
	// Document security: check whether the owner and the participants of the workflow
	// applied to this folder have the permissions on the folder that the workflow needs
	// (read, and publish for publishable activities), and whether any of them was deleted.
	private void setSecurityWarnings( WorkflowProcess processDefinition) throws DataException { 
		// The list is cleared first, so a null definition leaves it empty and every call rebuilds
		// it from scratch.
		securityWarnings.clear();
		
		if( processDefinition != null ) {
			AccountToolbox accountToolbox = this.getSession().getSite().getAccountToolbox();
			RedefinableHeader rHeader = processDefinition.getRedefinableHeader();
			
			if (rHeader != null) {
				
				Participants responsibles = rHeader.getResponsibles();
				
				if (responsibles != null && !responsibles.isEmpty()) {
						
					// Only the first responsible participant is checked, and it is treated as the
					// owner.
					Participant owner = (Participant)responsibles.values().iterator().next();
					
					Account ownerAct = null;
					String deletedName = null;
					
					try {
						// A DataNotFoundException means the owner's account no longer exists. The
						// warning then uses the real name, or the resource name when the real name
						// is null.
						ownerAct = accountToolbox.getPortalUser(owner.getResourcePortalId());
					} catch (DataNotFoundException e) {
						ownerAct = null;
						deletedName = (owner.getResourceRealName() != null) ? owner.getResourceRealName() : owner.getResourceName();
					}
					
					// The owner is checked with no activity and isPublishable false, so it can get
					// only a deleted warning or a read warning.
					this.validateAssignment(ownerAct, null, false, deletedName, true, true);
				}
			}
			
			Iterator activityDefinitions = processDefinition.getActivities().iterator();
			
			while (activityDefinitions.hasNext()) {
				Activity activity = (Activity)activityDefinitions.next();
				Iterator participants = activity.getParticipants().iterator();
					
				while (participants.hasNext()) {
					Participant assignment = (Participant)participants.next();
					
					// The attribute belongs to the activity and is compared with "true" ignoring
					// case, so every participant of one activity gets the same value.
					String isPublishable = (String)activity.getExtendedAttribute("publishable");
					
					boolean isPublishableActivity = isPublishable != null && isPublishable.equalsIgnoreCase("true");
						
					int portalId = assignment.getResourcePortalId();
					
					// Only human and organizational-unit participants are checked; participants of
					// any other resource type produce no warning.
					if ( assignment.getResourceType().equals( ResourceType.HUMAN ) || assignment.getResourceType().equals( ResourceType.ORGANIZATIONAL_UNIT )) {
							String deletedName = null;
							boolean isDeletedUser = true;
							
							Account account = null;
							
							try {
								account = ( assignment.getResourceType().equals( ResourceType.HUMAN ) ) ? 
										accountToolbox.getPortalUser(portalId) : accountToolbox.getPortalGroup(portalId);
							} catch (DataNotFoundException e) {
								account = null;
								deletedName = (assignment.getResourceRealName() != null) ? assignment.getResourceRealName() : assignment.getResourceName();
								// Only a deleted human keeps isDeletedUser true; a deleted
								// organizational unit is therefore shown with the group icon.
								isDeletedUser = assignment.getResourceType().equals( ResourceType.HUMAN );
							}
							
							this.validateAssignment(account, activity.getName(), isPublishableActivity, deletedName, isDeletedUser, false);
					}
				}
			}
		}		
	}
	
	private void validateAssignment(Account account, String activityName, boolean isPublishable, String deletedName, boolean isDeletedUser, boolean isOwner) 
		throws DataException {
		
		String warningMessage = null;

		// The checks run in order: deleted, then publish (for publishable activities only), then
		// read. Each assignment adds at most one warning, so a participant lacking both PUBLISH
		// and READ on a publishable activity gets only the publish warning.
		if( account == null && deletedName != null) {
		
			String iconHTML = getUserGroupIconHTML( !isDeletedUser );
			// Names and activity names are HTML-escaped, while the icon markup in front of them is
			// inserted as is.
			String[] params = { iconHTML + HtmlText.escape(deletedName), HtmlText.escape(activityName) };
							
			// The deleted-owner message takes no parameters, so the owner's name does not appear
			// in it.
			warningMessage = (isOwner) ? StringResource.get("WorkflowSecurityOwnerDeletedWarning") :
				StringResource.get("WorkflowSecurityDeletedWarning", params);
		
		} else if ( isPublishable && !account.hasPermission(folder, Permission.PUBLISH) ) {
		
			String iconHTML = getUserGroupIconHTML(account instanceof AccountGroup);
			String[] params = { iconHTML + HtmlText.escape(account.getName()), 
								HtmlText.escape(activityName) };
						
			warningMessage = StringResource.get("WorkflowSecurityPublishWarning", params);
		
		} else if ( ! account.hasPermission(folder, Permission.READ ) ) {
		
			String iconHTML = getUserGroupIconHTML(account instanceof AccountGroup);
			String[] params = { iconHTML + HtmlText.escape(account.getName()), 
							    HtmlText.escape(activityName) };
		
			warningMessage = (isOwner) ?
								StringResource.get("WorkflowSecurityOwnerReadWarning", params) :  
								StringResource.get("WorkflowSecurityReadWarning" , params);
		
		}

		if (warningMessage != null)
			this.securityWarnings.add(warningMessage);
	}
	
	private String getUserGroupIconHTML(boolean isGroup) {
		String iconHTML = "";
		// The prefix is joined directly to the image file name with no separator added, and
		// nothing is produced when it is null.
		if( portalImageServerUri != null) {
							if( isGroup )
								iconHTML = new StringBuffer()
									.append("<img width=\"16\" height=\"20\" align=\"absmiddle\" src=\"")
									.append(portalImageServerUri)
									.append("icon_group.gif\">&nbsp;")
									.toString();
							else 
								iconHTML = new StringBuffer()
									.append("<img width=\"8\" height=\"20\" align=\"absmiddle\" src=\"")
									.append(portalImageServerUri)
									.append("icon_user.gif\">&nbsp;")
									.toString();
						}
		
		return iconHTML;
	}

	//--------------------------------------------------------
	// Factory class
	//--------------------------------------------------------
	
	protected static class WorkflowClientFactory extends PortalClientFactory {	
	
		public HttpPage createHttpPage(String message) {
			return new WorkflowPage(message);
		}
	
		public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) 
		throws DataException, ContentException {
	
			Session session = this.getSession(request, response);
	
			Site site = session.getSite();
			String folderId = request.getParameter(PARAM_FOLDER_ID);
			
			Folder folder = null;
			
			// When there is no fid parameter, the folder stays null and is passed to the
			// constructor as is.
			if( folderId != null )
				folder = (Folder)site.getUniqueObject( site.makeUniqueId(folderId) );
	
			String portalImagesURI = PortalClient.getPortalImagesUri(request, response);
			
			// The "pw" flag, false by default, marks a client opened from the portlet wizard and
			// turns on the folder notice.
			boolean isFromPortletWizard = HttpClient.getBooleanParameter(request, "pw", false);
			
			WorkflowClient client = new WorkflowClient(session, folder, portalImagesURI, isFromPortletWizard);
			
			return client;
			
		}

		public HttpClient createHttpClient(Session session, Folder folder) throws DataException {
			// This overload has no request, so it uses no image prefix and shows no wizard notice.
			return new WorkflowClient(session, folder,null, false);
		}

	}


	
}
