package com.lansadex.content.data.external.error;

/**
 * The external server cannot be reached.
 */
public class ExternalServerDownException extends ExternalDataException
{
    /**
     * Carries only the reason and its params; no debug message is given.
     */
    public ExternalServerDownException(String reason, String[] params)
    {
        super(reason, params);
    }

    /**
     * Also carries a debug message for the log.
     */
    public ExternalServerDownException(String debugMessage, String reason, String[] params)
    {
        super(debugMessage, reason, params);
    }
}
