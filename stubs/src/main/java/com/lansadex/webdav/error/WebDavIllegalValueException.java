// Stand-in for an exception of the WebDAV server library (outside product, not available):
// a request carried a value that cannot be used.
package com.lansadex.webdav.error;

public class WebDavIllegalValueException extends Exception
{
    public WebDavIllegalValueException(String message)
    {
        super(message);
    }

    public WebDavIllegalValueException(Throwable cause)
    {
        super(cause);
    }
}
