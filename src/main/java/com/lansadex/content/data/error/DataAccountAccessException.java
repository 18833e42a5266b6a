/*
 * Parent of the account-access errors. It passes the debug message, the reason resource key and
 * the message parameters straight through to DataException.
 */
package com.lansadex.content.data.error;

public class DataAccountAccessException extends DataException
{
    public DataAccountAccessException(String debugMessage, String reason, String [] params)
    {
        super(debugMessage, reason, params);
    }
}
