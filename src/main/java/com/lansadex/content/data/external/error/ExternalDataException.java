package com.lansadex.content.data.external.error;

import com.lansadex.content.data.error.DataException;

/**
 * Parent of the errors reported by an external data server, such as the workflow server.
 */
public class ExternalDataException extends DataException
{
    public ExternalDataException(String reason, String[] params)
    {
        super(reason, params);
    }

    /**
     * Same as the two-argument form, plus a debug message.
     */
    public ExternalDataException(String debugMessage, String reason, String[] params)
    {
        super(debugMessage, reason, params);
    }
}
