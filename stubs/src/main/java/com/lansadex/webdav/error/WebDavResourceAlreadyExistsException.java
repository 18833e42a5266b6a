// Stand-in for an exception of the WebDAV server library (outside product, not available):
// the target of a request exists already.
package com.lansadex.webdav.error;

public class WebDavResourceAlreadyExistsException extends Exception
{
    public WebDavResourceAlreadyExistsException(Throwable cause)
    {
        super(cause);
    }
}
