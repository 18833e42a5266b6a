/*
 * Signals that publishing was refused by workflow. It carries the item and stage names both as
 * message parameters and for the getters.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

public class DataPublishDeniedWorkflowException extends DataEditException
{

	
	public String getItemName()
	{
		return itemName;
	}

	
	public String getStageName()
	{
		return stageName;
	}

	
	public DataPublishDeniedWorkflowException(String message, String itemName, String stageName)
	{
		super(message, "DataPublishDeniedWorkflow", ContentException.createParams(itemName, stageName));
		
		this.itemName = itemName;	
		this.stageName = stageName;
	}

	/**
	 * Reason and parameters pass straight through, so itemName and stageName keep their
	 * empty-string defaults.
	 */
	public DataPublishDeniedWorkflowException(String message,String reason,String[] parameters)
	{
		super(message,reason,parameters);
	}

	private String itemName = "";
	private String stageName = "";
}
