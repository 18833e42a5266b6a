/*
 * Shares the storage side of workflow items backed by a workflow row: subclasses supply the row
 * and the current stage, dbSelect reloads the row and dbErase resets it. The update, delete and
 * insert hooks do nothing beyond tracing. Account and content lookups go through the stage and the
 * owning site.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowStageItem;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbWorkflowItem;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

abstract class RdbiWorkflowItem extends RdbiDirectoryObject implements WorkflowItem
{
	/**
	 * Must be set by a subclass before any hook or getter runs, since dbSelect reads its directory
	 * id and the getters read its fields.
	 */
	protected DbWorkflowItem dbWorkflowItem = null;
	protected WorkflowStageItem stage = null;
	protected ContentItem contentItem = null;

	RdbiWorkflowItem(OwningSite owner, boolean hasTemplate)
	{
		super(owner, hasTemplate, false);
	}

	// directory object hooks
	//--------------------------------------------
	public void dbSelect() throws DataException
	{
		TRACE("dbSelect()");
		// Replaces the row with a fresh copy selected by its own directory id, discarding field
		// changes not yet stored.
		dbWorkflowItem = (DbWorkflowItem)getRdbmsApi().getWorkflowItems().select(dbWorkflowItem.directoryItem.directoryId);
	}

	public void dbUpdate() throws DataException
	{
		TRACE("dbUpdate()");
	}
	public void dbDelete() throws DataException
	{
		TRACE("dbDelete()");
	}
	public void dbInsert() throws DataException
	{
		TRACE("dbInsert()");
	}	
	/**
	 * Runs the base erase first, then clears each workflow field of the row while leaving its id
	 * in place.
	 */
	public void dbErase() throws DataException
	{
		TRACE("dbErase()");
		//clear out everything but keep the id
		super.dbErase();
		dbWorkflowItem.contentId = -1;
		dbWorkflowItem.dueDate = null;
		dbWorkflowItem.assigneeIds = new HashSet();
		dbWorkflowItem.currentStage = "";
		dbWorkflowItem.currentWfactivityId = null;
		dbWorkflowItem.wfprocessId = null;
		dbWorkflowItem.currentWfactivityId = null;

		TRACE("dbErase() OK");
	}
	public DbDirectoryContent getDbDirectoryContent() throws DataException
	{
		return dbWorkflowItem;
	}

	// class specific methods
	//--------------------------------------------
	public ContentItem getContentItem() throws DataException
	{
		// A new content item is built on each call from the stored content id and is also kept in
		// the field.
		contentItem = new RdbiContentItem(getOwner(), dbWorkflowItem.contentId);
		return contentItem;
	}
	public List getAccounts() throws DataException
	{
		TRACE("getAccount()");
		// Delegates to the stage, so the stage must already be set by the subclass.
		return stage.getAssignmentAccounts();
	}

	public WorkflowStageItem getStage()
	{
		TRACE("getStage()");
		return stage;
	}

	public Date getDueDate()
	{
		return dbWorkflowItem.dueDate;
	}
	public Object getExternalId()
	{
		return dbWorkflowItem.wfprocessId;
	}

	/**
	 * Trace and error messages go to the workflow toolbox with a class prefix.
	 */
	protected void TRACE(String string)
	{
		WorkflowToolboxRep.TRACE("RdbiWorkflowItem: " + string);	
	}

	protected void logError(String message)
	{
		WorkflowToolboxRep.logError("RdbiWorkflowItem: " + message);
	}
}
