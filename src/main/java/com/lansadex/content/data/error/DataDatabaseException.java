/*
 * Database error with overloads for any mix of debug message, cause, reason key and parameters.
 * Each overload funnels into the four-argument constructor.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

public class DataDatabaseException extends DataException {

    public DataDatabaseException(final String debugMessage) {
        this(debugMessage, null, null, null);
    }

    /**
     * Passes a null message, reason and parameters, so the default reason applies.
     */
    public DataDatabaseException(final Throwable cause) {
        this(null, cause, null, null);
    }

    public DataDatabaseException(final String debugMessage, final Throwable cause) {
        this(debugMessage, cause, null, null);
    }

    public DataDatabaseException(final String debugMessage, final String reason,
                                 final String[] params) {
        this(debugMessage, null, reason, params);
    }

    public DataDatabaseException(final Exception cause, final String reason, final String[] params) {
        this(null, cause, reason, params);
    }

    /**
     * Merges the message with the cause through ContentException.message and falls back to the
     * reason "DataDatabaseError" when none is given. For example, new
     * DataDatabaseException("lookup") ends with reason "DataDatabaseError" and a null cause. It
     * then records the cause.
     */
    public DataDatabaseException(final String debugMessage, final Throwable cause,
                                 final String reason, final String[] params) {
        super(ContentException.message(debugMessage, cause),
            reason == null ? "DataDatabaseError" : reason, params);
        setCause(cause);
    }

}
