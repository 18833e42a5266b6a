// Stand-in for the portal's portlet request library (outside product, not available): a value the
// portal did not send.
package com.lansadex.remote.portlet;

public class NotInRequestException extends Exception
{
    public NotInRequestException(String message)
    {
        super(message);
    }
}
