// Stand-in for an exception of the WebDAV server library (outside product, not available):
// a resource is locked against a request.
package com.lansadex.webdav.error;

public class WebDavResourceLockedException extends Exception
{
    public WebDavResourceLockedException()
    {
        super();
    }

    public WebDavResourceLockedException(Throwable cause)
    {
        super(cause);
    }
}
