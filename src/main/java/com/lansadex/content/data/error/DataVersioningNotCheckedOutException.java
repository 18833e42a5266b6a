package com.lansadex.content.data.error;

/**
 * Data error class for when an operation could not be performed because the item was not checked out
 *
 */
public class DataVersioningNotCheckedOutException extends DataException
{
	public DataVersioningNotCheckedOutException(String message)
	{
		super(message, "DataVersioningItemNotCheckedOut", null);
	}
}
