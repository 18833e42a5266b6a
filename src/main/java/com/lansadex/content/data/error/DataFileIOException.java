package com.lansadex.content.data.error;

import java.io.IOException;

/**
 * Exception thrown when the data layer cloaks an exception thrown
 * by an input stream or file.
 */
public class    DataFileIOException
    extends     DataException
{
    /**
     * Constructor.
     *
     * @param   e   The IOException that was thrown when trying to read
     *              or write a stream or file.
     */
    public  DataFileIOException (final IOException  e)
    {
        // The message is read from the IOException, so e must not be null; its message, possibly
        // null, is the one resource parameter.
        super(e.toString(), "DataFileIOException", new String[] { e.getMessage() });
        // The original IOException is kept as the cause so that its stack trace is not lost.
        setCause(e);
    }
}
