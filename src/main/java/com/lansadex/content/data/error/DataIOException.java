package com.lansadex.content.data.error;

import java.io.IOException;

/**
 * Carries a DataException through a method that may only throw IOException, such as a stream's
 * close; the data exception is the cause.
 */
public class DataIOException extends IOException
{
    public DataIOException(DataException e)
    {
        super(e.getMessage(), e);
    }

    public DataException getDataException()
    {
        // The cause is set only by the constructor, and Throwable accepts a cause only once, so
        // the cast holds.
        return (DataException) getCause();
    }
}
