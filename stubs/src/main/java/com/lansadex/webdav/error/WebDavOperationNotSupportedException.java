// Stand-in for an exception of the WebDAV server library (outside product, not available):
// a resource does not support what a request asks.
package com.lansadex.webdav.error;

public class WebDavOperationNotSupportedException extends Exception
{
    public WebDavOperationNotSupportedException()
    {
        super();
    }

    public WebDavOperationNotSupportedException(String message)
    {
        super(message);
    }

    public WebDavOperationNotSupportedException(Throwable cause)
    {
        super(cause);
    }
}
