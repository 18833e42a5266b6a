// Stand-in for an exception of the WebDAV server library (outside product, not available):
// a failure inside the server (unchecked).
package com.lansadex.webdav.error;

public class WebDavInternalException extends RuntimeException
{
    public WebDavInternalException()
    {
        super();
    }

    public WebDavInternalException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WebDavInternalException(Throwable cause)
    {
        super(cause);
    }
}
