// Stand-in for an exception of the WebDAV server library (outside product, not available):
// the credentials of a request were refused.
package com.lansadex.webdav.error;

public class WebDavAuthenticationFailedException extends Exception
{
    public WebDavAuthenticationFailedException()
    {
        super();
    }

    public WebDavAuthenticationFailedException(String message)
    {
        super(message);
    }

    public WebDavAuthenticationFailedException(Throwable cause)
    {
        super(cause);
    }

    public WebDavAuthenticationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
