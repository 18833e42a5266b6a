package com.lansadex.content.data.error;

/**
 * Item not found, thrown using the detailed exception model.
 *
 *
 */
public class    DataNotFoundException
    extends     DataException
{
    /**
     * Exception that wraps another exception.  If the exception
     * that is passed in is already a DataException, then it is rethrown.
     *
     * @param   t   Exception to wrap.
     * @throws  DataException  The exception passed in, if it is already a
     *  DataException.
     */
    public  DataNotFoundException   (final Throwable  t)
        throws                      DataException
    {
        // Like the base class, a DataException passed in is thrown as it is rather than wrapped.
        super(t);
    }

    /**
     * Constructor.  All exceptions have a stack trace and a reason, however you
     * may also pass a debug message or null.
     *
     * @param   message Debugging information for the exception or null.
     */
    public  DataNotFoundException   (final String  message)
    {
        // No tag: only the debug message describes the failure.
        super(message, null, null);
    }

    /**
     * Constructor.  All exceptions have a stack trace and a reason, however you
     * may also pass a debug message or null.
     *
     * @param   message     Debugging information for the exception or null.
     * @param   reason      Reason tag.
     * @param   reasonParams   Replacement parameters.
     */
    public  DataNotFoundException   (final String  message,
                                     final String     reason,
                                     final String[]   reasonParams)
    {
        super(message, reason, reasonParams);
    }

    /**
     * Constructor without a debug message.
     *
     * @param   reason      Reason tag.
     * @param   reasonParams      Replacement parameters.
     */
    public  DataNotFoundException   (final String     reason,
                                     final String[]   reasonParams)
    {
        super(null, reason, reasonParams);
    }

}
