/*
 * Account-access error for a user who is not logged in, carrying a resource key and parameters.
 */
package com.lansadex.content.data.error;

public class DataAccountNotLoggedInException extends DataAccountAccessException
{
    public DataAccountNotLoggedInException(String debugMessage)
    {
        // Uses the "NavigatorLoginRevoked" key with no parameters.
        super(debugMessage, "NavigatorLoginRevoked", null);
    }

    public DataAccountNotLoggedInException(String debugMessage, String resourceKey, String [] params)
    {
        super(debugMessage, resourceKey, params);
    }
}
