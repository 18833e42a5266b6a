package com.lansadex.content.data.impl;

import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.WorkflowStageItem;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataEditPermissionDeniedWorkflowException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataPublishDeniedWorkflowException;
import com.lansadex.content.data.error.DataWorkflowConstraintViolationException;
import com.lansadex.content.data.external.WorkflowServer;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.rdbms.DbWorkflowItem;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.security.Permission;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the implementation for WorkflowToolbox.
 */
public class WorkflowToolboxRep extends AbstractToolboxRep implements WorkflowToolbox
{
	private static final Log log = LogFactory.getLog( WorkflowToolboxRep.class );

	public WorkflowToolboxRep( RdbiSiteRep site )
	{
		super( site );
	}

	public WorkflowItemTemplate getWorkflowItemTemplate( Folder folder ) throws DataException
	{
		return getWorkflowItemTemplate( folder, false );
	}

	private WorkflowItemTemplate getWorkflowItemTemplate( Folder folder, boolean queryServer ) throws DataException
	{
		// Returns null both when workflow is disabled and when the folder has no template; -1 from
		// the lookup means no template row.
		if ( ! WorkflowServer.isWorkflowEnabled() )
			return null;

		if ( folder == null )
			return null;

		WorkflowItemTemplate wfTemplate = null;
		try
		{
			int idCode = folder.getUniqueId().getIdCode();
			int itemId = site.getRdbmsApi().getWorkflowItemTemplates().selectWorkflowItemTemplateIdByFolderId( idCode );
			if ( itemId != -1 )
			{
				// queryServer picks the remote variant, which consults the workflow server; the
				// local one uses only stored data.
				if ( queryServer )
					wfTemplate = new RdbiWorkflowItemTemplateRemote( site, itemId );
				else
					wfTemplate = new RdbiWorkflowItemTemplateLocal( site, itemId );
			}
		}
		catch ( DataItemIdNotFoundException e )
		{
			// workflow item template isn't available for this item, just return null below
		}

		return wfTemplate;
	}

	public WorkflowItemTemplate findWorkflowItemTemplate( Folder folder, boolean queryServer ) throws DataException
	{
		WorkflowItemTemplate wfTemplate = null;

		// walk up the folder hierarchy until a template is found,
		// stopping below the root or at a folder which doesn't inherit workflow
		wfTemplate = getWorkflowItemTemplate( folder, queryServer );
		// Walks upward until a template is found; it stops when the next container is null or the
		// root, so a template on the root folder itself is never consulted unless the starting
		// folder is the root.
		while ( wfTemplate == null )
		{
			Folder container = folder.getContainer();

			if ( container == null || container.isRoot() )
				break;

			// The inherit flag is read on the folder whose template was just missing, before
			// moving up; only an explicit FALSE stops the climb, and a missing attribute counts as
			// inheriting.
			Boolean inheritWorkflow = (Boolean) folder.getKeyedAttribute( AttributeKeys.INHERIT_WORKFLOW );
			if (inheritWorkflow != null && !inheritWorkflow.booleanValue()) {
				break;
			}
			
			folder = container;
			wfTemplate = getWorkflowItemTemplate( folder, queryServer );
		}
		return wfTemplate;
	}

	public WorkflowItemTemplate createWorkflowItemTemplate( Folder folder, String workflowTemplateExternalId ) throws DataException
	{
		TRACE( "createWorkflowItemTemplate(" + ( folder == null ? null : folder.getName() ) + ", " + workflowTemplateExternalId + ")" );

		if ( folder == null )
		{
			String error = "createWorkflowItemTemplate() - folder is null";
			log.error( error );
			throw new DataWorkflowConstraintViolationException( error );
		}

		RdbiWorkflowItemTemplate template = new RdbiWorkflowItemTemplateLocal( site );
		template.edit();
		template.setExternalId( workflowTemplateExternalId );
		template.setFolder( folder );

		// FIXME: set name/container to ensure that site can be set...
		// we should create a more appropriate method in RdbiWorkflowItemTemplate
		template.setName( template.getUniqueId().uniqueString() );
		template.setContainer( new RdbiFolder( template.getOwner(), RdbmsApi.SystemIds.WORKFLOW_FOLDER ) );

		return template;
	}

	public WorkflowItem getWorkflowItem( ContentItem item, boolean queryServer ) throws DataException
	{
		if ( ! WorkflowServer.isWorkflowEnabled() )
			return null;

		if ( item == null )
			return null;

		// An id of -1 for the current user yields null, meaning no workflow item applies.
		if ( site.getCurrentUserId() == -1 )
			return null;

		WorkflowItem wfItem = null;
		try
		{
			int idCode = item.getUniqueId().getIdCode();
			DbWorkflowItem dbItem = site.getRdbmsApi().getWorkflowItems().selectWorkflowItemByContentId( idCode );
			if ( dbItem != null )
			{
				if ( queryServer )
				{
					wfItem = new RdbiWorkflowItemRemote( site, true, dbItem );
					
					// With a server query, a workflow that has already completed is reported as no
					// workflow item, so callers treat the content item as out of workflow.
					if ( wfItem.isComplete() )
						wfItem = null;
				}
				else
					wfItem = new RdbiWorkflowItemLocal( site, dbItem );
			}
		}
		catch ( DataItemIdNotFoundException e )
		{
			// workflow item isn't available for this item, just return null below
		}

		return wfItem;
	}

	public WorkflowItem createWorkflowItem( ContentItem contentItem, String workflowTemplateId, String subject, Date dueDate, int priority,
			                                String comments, String notificationURL, String notificationOpenURL, Account nextAssignee ) throws DataException
	{
		TRACE( "createWorkflowItem()" );

		if ( contentItem == null )
		{
			String error = "createWorkflowItem() - contentItem is null";
			log.error( error );
			throw new DataWorkflowConstraintViolationException( error );
		}

		if ( workflowTemplateId == null )
		{
			String error = "createWorkflowItem() - workflowTemplateId is null";
			log.error( error );
			throw new DataWorkflowConstraintViolationException( error );
		}

		// verify that item is not in workflow
		if ( getWorkflowItem( contentItem, true ) != null )
		{
			String error = "createWorkflowItem() - contentItem already in workflow";
			log.error( error );
			throw new DataWorkflowConstraintViolationException( error, "WorkflowItemAlreadyExists", null );
		}

		RdbiWorkflowItemRemote item = new RdbiWorkflowItemRemote( site );
		item.edit();
		item.setContentItem( contentItem );

		// FIXME: need to set name/container so that site can be set properly
		// we need to create a better method in RdbiWorkflowItem to handle this
		// as the two setter calls as used here seem a bit hacky.
		item.setName( contentItem.getUniqueId().toString() );
		item.setContainer( new RdbiFolder( item.getOwner(), RdbmsApi.SystemIds.WORKFLOW_FOLDER ) );

		item.start( workflowTemplateId, subject, dueDate, priority, comments, notificationURL, notificationOpenURL, nextAssignee );
		return item;
	}

	public boolean hasWorkflowItemTemplate( Folder section ) throws DataException
	{
		if ( ! WorkflowServer.isWorkflowEnabled() )
			return false;

		try
		{
			int idCode = section.getUniqueId().getIdCode();
			int itemId = site.getRdbmsApi().getWorkflowItemTemplates().selectWorkflowItemTemplateIdByFolderId( idCode );
			// Unlike getWorkflowItemTemplate, which tests against -1, this treats any id of 0 or
			// less as no template.
			return ( itemId > 0 );
		}
		catch ( DataItemIdNotFoundException e )
		{
			return false;
		}
	}

	public void checkWorkflowPublishPermission( ContentItem item ) throws DataException
	{
		TRACE( "checkWorkflowPublishPermission()" );
		
		// With workflow disabled, every item may be published.
		if ( ! WorkflowServer.isWorkflowEnabled() )
			return;

		try
		{
			// check for existing workflow item
			WorkflowItem workflowItem = getWorkflowItem( item, true );

			/* if the item is still in an incomplete workflow, its current stage
			 * decides whether it may be published.
			 */
			if ( workflowItem != null
					&& ! workflowItem.isComplete() )
			{
				// get stage of item
				WorkflowStageItem stage = workflowItem.getStage();

				// if stage is not publishable, prevent publishing
				if ( stage != null && ! stage.isPublishable() )
				{
					String itemName = item.getName();
					String stageName = stage.getName();
					throw new DataPublishDeniedWorkflowException( "checkWorkflowPublishPermission() failed", itemName, stageName );
				}
			}
			else
			{
				// check whether user is attempting to publish an item which has not been in workflow

				// get workflow template which applies to this item
				WorkflowItemTemplate definition = findWorkflowItemTemplate( item.getContainer(), false );
				if ( definition != null )
				{
					// publishing outside workflow is allowed only if the folder or the item permits it
					Boolean folderPublishable = (Boolean) definition.getFolder().getKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE);
					Boolean itemPublishable = (Boolean) item.getKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE);
					// Publishing outside workflow is denied only when neither the template's
					// folder nor the item has WORKFLOW_PUBLISHABLE set to TRUE; a null attribute
					// counts as not publishable.
					if ((folderPublishable == null || ! folderPublishable.booleanValue())
							&& (itemPublishable == null || ! itemPublishable.booleanValue())){
						// item is not in workflow yet, prevent it from being published
						String[] params = { item.getName() };
						throw new DataPublishDeniedWorkflowException( "checkWorkflowPublishPermission() failed", "DataPublishDeniedNotInWorkflow", params );
					}
				}
			}
		}
		catch ( DataItemIdNotFoundException e )
		{
			// workflow item not found
			TRACE( ".." + "workflow not configured for this item" );
		}
	}

	public boolean checkWorkflowEditPermission( AccountUser user, ContentItem item ) throws DataException
	{
		TRACE( "checkWorkflowEditPermission()" );
		WorkflowItem workflowItem = getWorkflowItem( item, true );
		return checkWorkflowEditPermission( user, workflowItem );
	}

	public boolean checkWorkflowEditPermission( AccountUser user, WorkflowItem workflowItem ) throws DataException
	{
		// A null workflow item returns false without throwing, so items outside workflow are never
		// denied here.
		if ( workflowItem == null )
			return false;

		if ( ! WorkflowServer.isWorkflowEnabled() )
			return false;

		if ( user == null )
			return false;

		boolean isAssigned = false;
		boolean editOk = false;

		ContentItem item = workflowItem.getContentItem();

		// if user has workflow edit permission granted directly on item, OK
		if ( user.hasPermission( item, Permission.WORKFLOW_EDIT ) )
			editOk = true;

		StringBuffer assigneeNames = new StringBuffer();
		if ( workflowItem.getStage() != null )
		{
			// check workflow assignments to see if user is allowed to edit it
			List assignments = workflowItem.getStage().getAssignmentAccounts();
			if ( assignments != null && ! assignments.isEmpty() )
			{
				Iterator assignmentsItr = assignments.iterator();
				Account assigned = null;
				while ( assignmentsItr.hasNext() )
				{
					assigned = (Account) assignmentsItr.next();
					TRACE( ".assignedUser=" + assigned.getName() );
					TRACE( ".currentUser=" + user.getName() );
					if ( assigned instanceof  AccountUser )
					{
						if ( assigned.equalIds( user ) )
						{
							editOk = true;
							isAssigned = true;
						}
					}
					else if ( assigned instanceof AccountGroup && ((AccountGroup)assigned).hasUser( user ) )
					{
						editOk = true;
						isAssigned = true;
					}

					// Stops at the first assignment that matches the user, so assigneeNames holds
					// only the accounts checked before the match; it is complete only when no
					// assignment matched, which is the only case where it appears in the
					// exception.
					if ( editOk && isAssigned )
						break;

					assigneeNames.append( assigned.getName() );
					if ( assignmentsItr.hasNext() )
						assigneeNames.append( ", " );
				}
			}
		}

		// Edit is allowed either through the WORKFLOW_EDIT permission on the item or through an
		// assignment; a permission grant alone lets the call succeed but returns false.
		if ( ! editOk )
		{
			throw new DataEditPermissionDeniedWorkflowException( "checkWorkflowEditPermission() failed",
				user.getName(), item.getName(), assigneeNames.toString() );
		}

		return isAssigned;
	}

	public WorkflowItem claimWorkflowItem( AccountUser user, ContentItem item ) throws DataException
	{
		TRACE( "checkClaimWorkflowItem()" );

		WorkflowItem workflowItem = getWorkflowItem( item, true );
		// Throws when the user may not edit; a null workflowItem yields false and nothing is
		// claimed, and a permission-only user is not allowed to claim.
		boolean isAssigned = checkWorkflowEditPermission( user, workflowItem );
		if ( workflowItem != null && isAssigned )
		{
			// user is assigned to the workflow item, mark it as claimed
			workflowItem.claim();
		}

		return workflowItem;
	}

	protected void doClassInitialization()
	{
	}

	protected void doInstanceInitialization()
	{
	}

	protected void doClassUpgrade() throws DataException
	{
		Folder systemFolder = new RdbiFolder( site, RdbmsApi.SystemIds.SYSTEM_FOLDER );
		int WORKFLOW_VERSION = 1;

		// find workflow version saved as an attribute on the system folder
		Integer version = (Integer) systemFolder.getKeyedAttribute( "WorkflowVersion" );
		// Runs the upgrade only when the stored version is missing or older, so it happens at most
		// once per database after the version is written.
		if ( version == null || version.intValue() < WORKFLOW_VERSION )
		{
			// if database is new, then we don't need to upgrade anything, just flash correct version
			try
			{
				// A new database has no folders from before the WORKFLOW_PUBLISHABLE attribute, so
				// only the version is recorded.
				if ( ! site.isNewDatabase() )
				{
					log.info( "Upgrading Folders with attached workflow..." );
					upgradeWorkflowFolders( site.getRootFolder() );
				}

				DataEditor editor = new DataEditor( systemFolder );
				try
				{
					// The version is written only after the folder walk returns; an exception from
					// the walk leaves the version unset, so the upgrade runs again on the next
					// start.
					systemFolder.setKeyedAttribute( "WorkflowVersion", new Integer( WORKFLOW_VERSION ) );

					// save system container
					editor.save();
				}
				finally
				{
					editor.close();
				}
			}
			catch ( DataException e )
			{
				log.error( "Error updating Folders", e );
				throw e;
			}
		}
	}

	/**
	 * Depth-first walk over every subfolder from the given folder; recursion depth follows folder
	 * nesting depth.
	 */
	private void upgradeWorkflowFolders( Folder folder ) throws DataException
	{
		upgradeFolderSettings( folder );

		Iterator folders = folder.getContentsSelected( new FolderElementSelectorByClass( Folder.class ) );
		while ( folders.hasNext() )
		{
			Folder subFolder = (Folder) folders.next();
			upgradeWorkflowFolders( subFolder );
		}
	}

	private void upgradeFolderSettings( Folder folder ) throws DataException
	{
		Boolean isPublishable = (Boolean) folder.getKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE);
		// A folder that already has the attribute, whether TRUE or FALSE, is left alone, so
		// repeated upgrades do not overwrite explicit settings.
		if (isPublishable != null)
		{
			return;
		}
		// Only folders with a template attached are marked publishable, which keeps publishing
		// possible outside workflow in folders that had workflow before this attribute existed.
		if ( ! hasWorkflowItemTemplate( folder ) )
			return;

		log.info( "Upgrading Folder \"" + folder.getPath("/") + "\"" );
		try
		{
			folder.edit();
			folder.setKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE, Boolean.TRUE);
			folder.save();
		}
		catch ( DataException e )
		{
			log.error( "Error upgrading folder:", e );
		}
		finally
		{
			// cancel always runs, including after a successful save, and ends the edit started
			// above.
			folder.cancel();
		}
	}

    public static void TRACE( String text )
    {
		if ( log.isTraceEnabled() )
			log.trace( "Workflow: " + text );
    }

    public static void logError( String text )
    {
        log.error( "Workflow INTERNAL ERROR: " + text );
    }
}
