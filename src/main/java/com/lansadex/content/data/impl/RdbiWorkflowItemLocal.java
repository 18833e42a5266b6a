/*
 * Provides a read-only, local view of a stored workflow item. The nested DirectoryClass builds
 * instances from new or loaded rows, and each instance wraps its row in a WorkflowActivity made
 * from the row's current stage name. Save, edit and delete throw DataEditException, and the
 * workflow actions do nothing. The activity resolves the row's assignee ids into accounts on first
 * request and keeps that list afterwards.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.WorkflowStageItem;
import com.lansadex.content.data.error.DataEditException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbWorkflowItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class RdbiWorkflowItemLocal extends RdbiWorkflowItem
{
	/**
	 * Directory factory for this type; createObject starts from an empty row with a freshly
	 * generated id, while getObject wraps a row that was already loaded.
	 */
	public static class DirectoryClass extends RdbiDirectoryClass
	{
		public Class getInterface()
		{
			// The interface class is looked up once and cached in the shared static field.
			if(workflowItemClass == null)
				workflowItemClass = classForName("com.lansadex.content.data.WorkflowItem");
			return workflowItemClass;
		}

		public RdbiDirectoryObject createObject(RdbiSiteRep owner)
		{
			return new RdbiWorkflowItemLocal(owner, new DbWorkflowItem(owner.generateUniqueIdValue()));
		}
		
		public RdbiDirectoryObject getObject(RdbiSiteRep owner, DbDirectoryContent dbDirectoryObject)
		{
			return new RdbiWorkflowItemLocal(owner, (DbWorkflowItem)dbDirectoryObject);
		}
	}

	// class specific constructors
	RdbiWorkflowItemLocal(OwningSite owner, int id) throws DataException
	{
		// Loads the row by id through the owner's workflow table, then delegates to the wrapping
		// constructor.
		this(owner, (DbWorkflowItem)owner.getRdbmsApi().getWorkflowItems().select(id));
	}
	RdbiWorkflowItemLocal(OwningSite owner, DbWorkflowItem dbWorkflowItem)
	{
		super(owner, true);
		this.dbWorkflowItem = dbWorkflowItem;
		// The stage is fixed at construction from the row's stage name, so a later dbSelect reload
		// does not change it.
		this.stage = new WorkflowActivity(this.dbWorkflowItem.currentStage);
	}

	// directory object hooks
	//--------------------------------------------
	public Object save() throws DataException
	{
		// Each modification path throws, keeping this view read-only.
		throw new DataEditException("can't modify lightweight workflow",null,null);	
	}

	public void edit() throws DataException
	{
		throw new DataEditException("can't modify lightweight workflow",null,null);	
	}

	public void delete() throws DataException
	{
		throw new DataEditException("can't modify lightweight workflow",null, null);	
	}

	// class specific methods
	//--------------------------------------------
	public void setContentItem(ContentItem contentItem)
	{
	// no-op
	}

	public void overrideStage(String stageName, boolean backwards)
	{
	}

	public void setExternalId(Object externalKey)
	{
	}

	public void start(String name,String activity, Date dueDate,int priority, String comments, String completionURL, String followupURL, Account firstAssignedAccount)
	{
	}

	public void approve(String comments)
	{
	}

	public void reject(String comments)
	{
	}

	public void claim()
	{
	}

	/**
	 * Always -1, as this view keeps no stage ordering.
	 */
	public int getStageIndex()
	{
		TRACE("getStageIndex()");
		return -1;
	}

	public boolean isComplete()
	{
		return false;
	}

   /**
    * Resolves each assignee id through the site's account toolbox; ids with no matching account
    * are traced and skipped, and a null id set yields an empty list.
    */
   private List getAccountListFromDbItem() throws DataException
   {
	   List accountList = new ArrayList();
	   
	   if (dbWorkflowItem.assigneeIds != null)
	   {
		   for (Iterator assigneeItr = dbWorkflowItem.assigneeIds.iterator(); assigneeItr.hasNext();)
		   {
			   int id = ((Integer)assigneeItr.next()).intValue();

			   try
			   {
				   AccountToolbox accTools = getSite().getAccountToolbox();
				   accountList.add(accTools.getAccountById(id));
			   }
			   catch (DataItemIdNotFoundException e)
			   {
				   TRACE("!DataItemIdNotFoundException!:" + e);
			   }
		   }

		   return accountList;
	   }
	   else
	   {
		   return accountList;		
	   }
   }

	/**
	 * Stage view tied to the enclosing item: its name is fixed when created, while its external id
	 * is read from the enclosing item's current row on each call.
	 */
	public class WorkflowActivity
	implements WorkflowStageItem
	{
		private String stageName = null;
		private List assignees = null;

		public WorkflowActivity(String name)
		{
			this.stageName = name;	
		}

		public boolean isTransferable()
		{
			return false;
		}

		public boolean isRejectable()
		{
			return false;
		}

		public boolean isApproveable()
		{
			return false;
		}

		public List getAssignmentAccounts() throws DataException
		{
			// Resolved once and reused, so the list reflects the assignee ids as they were at the
			// first call.
			if (assignees == null)
			{
				assignees = getAccountListFromDbItem();
			}

			return assignees;
		}

		public String getName()
		{
			return stageName;
		}

		/**
		 * Falls back to the given default only when no stage name was stored.
		 */
		public String getName(String defaultValue)
		{
			if (stageName == null)
			{
				return defaultValue;
			}
			else
			{
				return stageName;
			}
		}

		/**
		 * Stage names cannot be changed through this view.
		 */
		public void setName(String name) throws DataException
		{
			throw new DataEditException("can't setNameString on WorkflowStageItem",name,null);
		}

		public int getNameMaxLength()
		{
			return 255;
		}

		public String getTypeString() throws DataException
		{
			return "DirectoryType-1";
		}

		public boolean isPublishable()
		{
			return false;
		}

		public Object getExternalId() { return dbWorkflowItem.currentWfactivityId; }
		public void   setExternalId(Object obj) { }
	}

	// statics
	//--------------------------------------------
	static Class workflowItemClass;
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so getInterface needs
	 * no throws clause.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
