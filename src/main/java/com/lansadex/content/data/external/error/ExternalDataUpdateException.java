package com.lansadex.content.data.external.error;

/**
 * The external server refused or failed an update.
 */
public class ExternalDataUpdateException extends ExternalDataException
{
    /**
     * Passes the debug message, reason and params to the base unchanged.
     */
    public ExternalDataUpdateException(String debugMessage, String reason, String[] params)
    {
        super(debugMessage, reason, params);
    }
}
