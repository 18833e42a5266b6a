package com.lansadex.content.data.external.error;

/**
 * The external server does not hold the object asked for.
 */
public class ExternalDataNotFoundException extends ExternalDataException
{
    /**
     * Lets callers tell a missing external object apart from other external errors.
     */
    public ExternalDataNotFoundException(String reason, String[] params)
    {
        super(reason, params);
    }

    public ExternalDataNotFoundException(String debugMessage, String reason, String[] params)
    {
        super(debugMessage, reason, params);
    }
}
