// Stand-in for an exception of the WebDAV server library (outside product, not available):
// the resource a request names does not exist.
package com.lansadex.webdav.error;

public class WebDavResourceNotFoundException extends Exception
{
    public WebDavResourceNotFoundException(String message)
    {
        super(message);
    }

    public WebDavResourceNotFoundException(Throwable cause)
    {
        super(cause);
    }

    public WebDavResourceNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
