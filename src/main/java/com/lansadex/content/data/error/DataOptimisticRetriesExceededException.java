package com.lansadex.content.data.error;

/**
 * Exception thrown when a number of retries allowed
 * for an optimistic locking of an object failed.<br>
 */
public class DataOptimisticRetriesExceededException extends DataDatabaseException
{
    /**
     * Constructs a <code>DataOptimisticRetriesExceededException</code> with no cause
     */
    public DataOptimisticRetriesExceededException()
    {
        // Gives a null cause.
        this(null);
    }
    
    /**
     * Constructs a <code>DataOptimisticRetriesExceededException</code> with the given cause
     */
    public DataOptimisticRetriesExceededException(Throwable cause)
    {
        // The fixed message and tag; the retry count is not recorded.
        super("Maximum attempts exceeded on optimistic database operation", "DataOptimisticRetriesExceeded", null);
        this.setCause(cause);
    }
}
