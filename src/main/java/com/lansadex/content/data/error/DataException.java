package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Exception with a reason and stack trace.  Subclasses may include discriminants
 * to be able to provide a more detailed reason that the caller can process.
 */
public class    DataException
    extends     ContentException
{
    /**
     * The simplest constructor, simply calls the super constructor that takes in a debugging
     * message.
     *
     * @param debugMessage String that will go to the log.
     */
    public  DataException(final String debugMessage)
    {
        super(debugMessage);
    }

    /**
     * Exception that wraps another exception.  If the exception
     * that is passed in is already a DataException, then it is rethrown.
     *
     * @param t Exception to wrap.
     * @throws  DataException The exception passed in, if it is already a
     *                          DataException.
     */
    public  DataException   (final Throwable t)
        throws              DataException
    {
        // The message is computed before the type check, because the call to super must come
        // first; for a null t the message is null.
        super((t == null) ? null : t.toString());
        // A DataException is thrown as it is rather than wrapped, so callers never get a
        // DataException nested inside another, and a caller of new always sees the original.
        if (t instanceof DataException) {
            throw (DataException) t;
        }
        // The cause is attached only for other kinds of Throwable; it is set even when t is null.
        setCause(t);
    }

    /**
     * Constructor without a debug message.
     *
     * @param stringResourceKey as reason.  Replacement tags are replaced by
     *                            the values in stringResourceValuesToInsert.
     * @param stringResourceValuesToInsert    Replacement parameters for the reason as defined in the string resources.
     */
    public  DataException(
        final String stringResourceKey,
        final String[] stringResourceValuesToInsert)
    {
        // Passing a null debug message makes the resource key the only description.
        super(null, stringResourceKey, stringResourceValuesToInsert);
    }

    /**
     * Constructor.  All exceptions have a stack trace and a reason, however you
     * may also pass a debug message or null.
     *
     *  @param debugMessage             An string that will go to the log.
     *  @param stringResourceKey         as reason.  Replacement tags are replaced by
     *                            the values in stringResourceValuesToInsert.
     *  @param stringResourceValuesToInsert   Replacement parameters for the reason as defined in the string resources.
     */
    public  DataException(
        final String debugMessage,
        final String stringResourceKey,
        final String[] stringResourceValuesToInsert)
    {
        super(debugMessage, stringResourceKey, stringResourceValuesToInsert);
    }

}
