// Stand-in for the portal remote API's portal error (outside product, not available): a refused
// login or change.
package com.lansadex.remote.prc;

public class PortalException extends Exception
{
    public PortalException(String message)
    {
        super(message);
    }
}
