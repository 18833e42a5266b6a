// Stand-in for an exception of the WebDAV server library (outside product, not available):
// the user may not do what a request asks.
package com.lansadex.webdav.error;

public class WebDavInsufficientPrivilegesException extends Exception
{
    public WebDavInsufficientPrivilegesException(String message)
    {
        super(message);
    }

    public WebDavInsufficientPrivilegesException(Throwable cause)
    {
        super(cause);
    }

    public WebDavInsufficientPrivilegesException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
