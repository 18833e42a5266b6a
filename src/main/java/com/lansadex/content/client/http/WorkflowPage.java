/*
 * Page model for a folder's workflow settings: the process definition's name, description and id,
 * the folder's identity, inheritance flags, a properties-changed flag and a list of security
 * warnings. The fields are package-private, so only classes in this package can fill them, and the
 * getters only read them back.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentSystem;

import java.util.List;

public class WorkflowPage extends PortalPage
{
	WorkflowPage(String message)
	{
		super(message);
	}
	
	WorkflowPage(WorkflowClient client)
	{
		super(client);
	}
	
	public String getProcessDefinitionName()
	{
		return processDefinitionName;
	}

	public String getProcessDefinitionDescription()
	{
		return processDefinitionDescription;
	}

	public String getProcessDefinitionId()
	{
		return processDefinitionId;
	}
	
	public boolean canPublishNotInWorkflow()
	{
		return canPublishNotInWorkflow;
	}
	
	public boolean hasWorkflow()
	{
		// Both a null id and an empty id mean there is no workflow; the id defaults to null, so a
		// page whose id was never set reports none.
		return (processDefinitionId != null && !processDefinitionId.equals(""));		
	}
	
	public String getWorkflowPortletURL()
	{
		// Read from the content system properties on every call rather than stored on the page.
		return ContentSystem.getProperty("WorkflowPortletURL");
	}
	
	public String getFolderUUID()
	{
		return folderUUID;
	}
	
	public String getFolderID()
	{
		return folderID;
	}

	public String getFolderName()
	{
		return folderName;
	}
	
	public boolean canInherit()
	{
		return canInherit;
	}

	public boolean inheritWorkflow()
	{
		return inheritWorkflow;
	}	

	public boolean propertiesChanged()
	{
		return propertiesChanged;
	}

	public List getSecurityWarningsList()
	{
	    return securityWarnings;
	}

	String processDefinitionName = "";
	String processDefinitionDescription = "";
	String processDefinitionId = null;
	boolean canPublishNotInWorkflow = false;
	String folderUUID = "";
	String folderID = "";
	String folderName = "";
	boolean canInherit = false;
	boolean inheritWorkflow = false;
	boolean propertiesChanged = false;
	/**
	 * Stays null until something assigns it, so the getter can return null.
	 */
	List securityWarnings = null;
}
