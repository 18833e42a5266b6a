/*
 * Wraps a JDBC Connection held in the protected connection field and forwards each Connection
 * method to it, so subclasses such as ManagedConnection can replace selected behaviour like close
 * and isClosed. A null field means closed. Close then does nothing and isClosed returns true,
 * while almost every other method throws IllegalStateException instead of SQLException. The older
 * methods test the field inline. The methods from createClob onward go through the private
 * delegate helper, which applies the same check. After construction the proxy itself never assigns
 * the field, so whether it is null depends entirely on subclasses.
 */
package com.lansadex.content.util.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public abstract class ConnectionProxy
    implements Connection
{

    /**
     * Leaves the proxy closed until a subclass assigns the connection field; every forwarding call
     * throws until then.
     */
    protected ConnectionProxy()
    {
        connection = null;
    }

    /**
     * Wraps an existing connection; passing null yields a proxy that already reports itself as
     * closed.
     */
    protected ConnectionProxy(Connection connection)
    {
        this.connection = null;
        this.connection = connection;
    }

    /**
     * Runs the close of the runtime class when the proxy is garbage-collected, so an override such
     * as ManagedConnection's, which releases to its source, takes effect here too.
     */
    protected void finalize()
        throws Throwable
    {
        close();
    }

    /**
     * Closes the underlying connection but keeps the reference, so afterwards isClosed reports the
     * wrapped connection's own state and the other methods still forward to it instead of throwing
     * IllegalStateException.
     */
    public void close()
        throws SQLException
    {
        if(connection != null)
            connection.close();
    }

    /**
     * A null field counts as closed; otherwise the wrapped connection decides, which is how a
     * proxy closed through close still reports true.
     */
    public boolean isClosed()
        throws SQLException
    {
        return connection == null || connection.isClosed();
    }

    public void clearWarnings()
        throws SQLException
    {
        // A missing connection is reported as IllegalStateException, which is unchecked, so code
        // that catches only SQLException will not see it; the same holds for every forwarding
        // method below.
        if(connection == null)
        {
            throw new IllegalStateException("Connection is closed");
        } else
        {
            connection.clearWarnings();
            return;
        }
    }

    public void commit()
        throws SQLException
    {
        if(connection == null)
        {
            throw new IllegalStateException("Connection is closed");
        } else
        {
            connection.commit();
            return;
        }
    }

    /**
     * Statements are created by the wrapped connection and returned as they are, without a proxy
     * around them.
     */
    public Statement createStatement()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.createStatement();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.createStatement(resultSetType, resultSetConcurrency);
    }

    public boolean getAutoCommit()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.getAutoCommit();
    }

    public String getCatalog()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.getCatalog();
    }

    public DatabaseMetaData getMetaData()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.getMetaData();
    }

    public int getTransactionIsolation()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.getTransactionIsolation();
    }

    public Map getTypeMap()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.getTypeMap();
    }

    public SQLWarning getWarnings()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.getWarnings();
    }

    public boolean isReadOnly()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.isReadOnly();
    }

    public String nativeSQL(String sql)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.nativeSQL(sql);
    }

    public CallableStatement prepareCall(String sql)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareCall(sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public void rollback()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.rollback();
    }

    /**
     * The flag is passed through unchanged; any effect on an open transaction is decided by the
     * wrapped connection.
     */
    public void setAutoCommit(boolean autoCommit)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.setCatalog(catalog);
    }

    public void setReadOnly(boolean readOnly)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.setReadOnly(readOnly);
    }

    /**
     * The level is forwarded without any range check, so validating it is left to the wrapped
     * connection.
     */
    public void setTransactionIsolation(int level)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.setTransactionIsolation(level);
    }

    public void setTypeMap(Map map)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.setTypeMap(map);
    }

    /**
     * The holdability variants forward all three int arguments in the same order the Connection
     * interface declares them.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public boolean equals(Object obj)
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return obj == this || connection.equals(obj);
    }

    public int getHoldability()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.getHoldability();
    }

    public int hashCode()
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.hashCode();
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int columnIndexes[])
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String columnNames[])
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.prepareStatement(sql, columnNames);
    }

    /**
     * Savepoint objects come from the wrapped connection through setSavepoint and are handed back
     * to it unchanged.
     */
    public void releaseSavepoint(Savepoint savepoint)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.releaseSavepoint(savepoint);
    }

    public void rollback(Savepoint savepoint)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.rollback(savepoint);
    }

    public void setHoldability(int holdability)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            connection.setHoldability(holdability);
    }

    public Savepoint setSavepoint()
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.setSavepoint();
    }

    public Savepoint setSavepoint(String name)
        throws SQLException
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.setSavepoint(name);
    }

    /**
     * From here on each method reaches the connection through delegate(), which throws the same
     * IllegalStateException as the inline checks above when the field is null.
     */
    public Clob createClob()
        throws SQLException
    {
        return delegate().createClob();
    }

    public Blob createBlob()
        throws SQLException
    {
        return delegate().createBlob();
    }

    public NClob createNClob()
        throws SQLException
    {
        return delegate().createNClob();
    }

    public SQLXML createSQLXML()
        throws SQLException
    {
        return delegate().createSQLXML();
    }

    public Array createArrayOf(String typeName, Object[] elements)
        throws SQLException
    {
        return delegate().createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes)
        throws SQLException
    {
        return delegate().createStruct(typeName, attributes);
    }

    public boolean isValid(int timeout)
        throws SQLException
    {
        return delegate().isValid(timeout);
    }

    /**
     * Although these overloads declare only SQLClientInfoException, a closed proxy still fails
     * here with the unchecked IllegalStateException from delegate.
     */
    public void setClientInfo(String name, String value)
        throws SQLClientInfoException
    {
        delegate().setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties)
        throws SQLClientInfoException
    {
        delegate().setClientInfo(properties);
    }

    public String getClientInfo(String name)
        throws SQLException
    {
        return delegate().getClientInfo(name);
    }

    public Properties getClientInfo()
        throws SQLException
    {
        return delegate().getClientInfo();
    }

    /**
     * unwrap and isWrapperFor consult only the wrapped connection, so the proxy's own class and
     * its subclasses are never checked here.
     */
    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        return delegate().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface)
        throws SQLException
    {
        return delegate().isWrapperFor(iface);
    }

    public void setSchema(String schema)
        throws SQLException
    {
        delegate().setSchema(schema);
    }

    public String getSchema()
        throws SQLException
    {
        return delegate().getSchema();
    }

    public void abort(Executor executor)
        throws SQLException
    {
        delegate().abort(executor);
    }

    /**
     * The executor and timeout are forwarded unchanged; the proxy adds no timing of its own.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds)
        throws SQLException
    {
        delegate().setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout()
        throws SQLException
    {
        return delegate().getNetworkTimeout();
    }

    /**
     * Central null check for the delegated methods; it returns the field so that each caller stays
     * a single expression.
     */
    private Connection delegate()
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        return connection;
    }

    public String toString()
    {
        if(connection == null)
            throw new IllegalStateException("Connection is closed");
        else
            return connection.toString();
    }

    /**
     * The wrapped connection; null means closed. It is read and written without synchronization,
     * and subclasses both assign it and clear it.
     */
    protected Connection connection;
}
