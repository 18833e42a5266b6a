package com.lansadex.content.util.sql;

import java.sql.SQLException;

/**
 * A failure to get a connection whose cause is not an SQLException.
 */
public class ConnectionException extends SQLException
{
    public ConnectionException(Exception cause)
    {
        // Takes the cause's message, which is null when the cause has none. The cause must not be
        // null.
        super(cause.getMessage(), cause);
    }
}
