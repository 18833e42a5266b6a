// Stand-in for the portal provider library's access denied exception (outside product, not
// available).
package com.lansadex.remote;

public class AccessDeniedException extends ServiceException
{
    public AccessDeniedException(String message)
    {
        super(message);
    }
}
