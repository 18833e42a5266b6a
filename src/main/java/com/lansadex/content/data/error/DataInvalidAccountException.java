package com.lansadex.content.data.error;

/**
 * Generic exception for when an account was invalid for some reason.
 */

public class    DataInvalidAccountException
    extends     DataException
{
    /**
     * Main constructor for this exception.
     *
     * @param strDebugMessage Debugging information.
     * @param strResourceTag Tag for the resource string that explains the problem.
     * @param strParams Parameters needed to generate the correct error message.
     */
    public  DataInvalidAccountException (final String strDebugMessage, final String strResourceTag, final String[] strParams)
    {
        // Subclasses use this form to supply their own tag and parameters.
        super(strDebugMessage, strResourceTag, strParams);
    }

    /**
     * Another constructor for this exception.
     *
     * @param strDebugMessage Debugging information.
     */
    public  DataInvalidAccountException (final String strDebugMessage)
    {
        // There is no resource tag or parameters, so only the debug message describes the problem.
        super(strDebugMessage, null, null);
    }
}
