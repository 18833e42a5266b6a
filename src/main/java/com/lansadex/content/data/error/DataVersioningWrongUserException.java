package com.lansadex.content.data.error;

/**
 * Reports an item checked out by a different user, under reason "DataVersioningWrongUser".
 */
public class DataVersioningWrongUserException extends DataException
{
	/**
	 * Thrown when an operation could not be performed because a different user checked out the item
	 * 
	 * @param debugMessage
	 *            debug message
	 */
	public DataVersioningWrongUserException(String debugMessage)
	{
		super(debugMessage, "DataVersioningWrongUser", null);
	}
}
