// Stand-in for the portal's admin editor library (outside product, not available): a page's values
// refused, with the error code the page is shown again with.
package com.lansadex.remote.sci;

public class ValidationException extends Exception
{
    public ValidationException(int errorCode)
    {
        super(Integer.toString(errorCode));
    }
}
