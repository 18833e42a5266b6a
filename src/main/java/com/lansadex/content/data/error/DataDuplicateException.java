/*
 * Base duplicate error that passes the debug message, reason and parameters straight through.
 */
package com.lansadex.content.data.error;

public class DataDuplicateException extends DataException
{
    public DataDuplicateException(String debugMessage, String reason, String [] params)
    {
        super(debugMessage, reason, params);
    }
}
