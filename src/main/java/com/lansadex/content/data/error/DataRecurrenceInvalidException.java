/*
 * Marks an invalid recurrence, with no debug message, reason key or parameters.
 */
package com.lansadex.content.data.error;

public class DataRecurrenceInvalidException extends DataException
{
	public DataRecurrenceInvalidException()
	{
		super(null, null, null);
	}
}
