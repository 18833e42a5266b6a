/*
 * Adds an explicit open and close lifecycle to ConnectionProxy. open requires a closed proxy and
 * runs the initialize hook. If the hook set no connection, open takes one from the
 * ConnectionSource. close returns the connection to the source, or closes it directly when there
 * is no source, and always clears the field, so the proxy can be opened again.
 */
package com.lansadex.content.util.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagedConnection extends ConnectionProxy
{

    public ManagedConnection()
    {
        source = null;
    }

    /**
     * Starts out already open around the given connection; with no source, close will close that
     * connection directly.
     */
    public ManagedConnection(Connection con)
    {
        source = null;
        connection = con;
    }

    public ManagedConnection(ConnectionSource source)
    {
        this.source = null;
        this.source = source;
    }

    public void open()
        throws SQLException
    {
        if(connection != null)
            throw new IllegalStateException("Connection is open");
        // SQLException and runtime exceptions pass through unchanged. Only other checked
        // exceptions, such as those from initialize or acquireConnection, are wrapped in
        // ConnectionException.
        try
        {
            // Subclasses may set the connection themselves; otherwise it comes from the source
            initialize();
            if(connection == null)
                if(source == null)
                    throw new SQLException("Connection initialization failed");
                else
                    connection = source.acquireConnection();
            if(connection == null)
                throw new SQLException("Connection acquisition failed");
        }
        catch(SQLException sqlException)
        {
            throw sqlException;
        }
        catch(RuntimeException runtimeException)
        {
            throw runtimeException;
        }
        catch(Exception exception)
        {
            throw new ConnectionException(exception);
        }
    }

    /**
     * Does nothing by default, so open then relies on the source.
     */
    protected void initialize()
        throws Exception
    {
    }

    public void close()
    {
        if(connection == null)
            return;
        try
        {
            if(source == null)
                connection.close();
            else
                source.releaseConnection(connection);
        }
        catch(Throwable t)
        {
            // Failures while closing or releasing are only logged at debug level, so close never
            // throws and the field is still cleared.
            log.debug("Error closing connection", t);
        }
        connection = null;
    }

    /**
     * Unlike the parent, this ignores the wrapped connection's own state: only a null field means
     * closed.
     */
    public boolean isClosed()
    {
        return connection == null;
    }

    private static Log log;
    protected ConnectionSource source;

    static Class managedConnectionClass;


    static
    {
        log = LogFactory.getLog(ManagedConnection.managedConnectionClass == null ? ManagedConnection.managedConnectionClass = loadClass("com.lansadex.content.util.sql.ManagedConnection") : ManagedConnection.managedConnectionClass);
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classNotFoundException)
        {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }
}
