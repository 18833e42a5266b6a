package com.lansadex.content.data.external.error;

import com.lansadex.content.data.AccountUser;

/**
 * The external server does not accept the user the call is made for.
 */
public class ExternalAuthenticationException extends ExternalDataException
{
    public ExternalAuthenticationException(String debugMessage, String reason, String[] params)
    {
        super(debugMessage, reason, params);
    }

    /**
     * The user is not kept; the debug message names its id.
     */
    public ExternalAuthenticationException(String debugMessage, String reason, String[] params, AccountUser user)
    {
        // Only debugMessage, reason and params are passed on.
        super(debugMessage, reason, params);
    }
}
