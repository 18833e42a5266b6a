/*
 * Reports a workflow constraint violation, either with a caller-chosen reason key and parameters
 * or, in the short form, with only a debug message.
 */
package com.lansadex.content.data.error;

public class DataWorkflowConstraintViolationException extends DataException
{
	public DataWorkflowConstraintViolationException(String debugMessage, String reason, String[] params)
	{
		super(debugMessage, reason, params);
	}

	public DataWorkflowConstraintViolationException(String debugMessage)
	{
		super(debugMessage, null, null);
	}
}
