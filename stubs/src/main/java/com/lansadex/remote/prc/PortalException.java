// Stand-in for the portal remote API's portal error (a refused login or a refused change) (outside product, not available).
package com.lansadex.remote.prc;

public class PortalException extends Exception
{
    public PortalException(String message)
    {
        super(message);
    }
}
