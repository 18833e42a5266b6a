// Stand-in for the platform helpers' checked exception (outside product, not available).
package com.lansadex.openfoundation.util;

public class XPException extends Exception
{
    public XPException(String message)
    {
        super(message);
    }
}
