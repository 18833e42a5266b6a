/*
 * Wraps one pooled JDBC connection taken from a ConnectionContext, which defaults to the content
 * context that all no-arg instances share. open() borrows a connection and creates a single
 * reusable Statement. createStatement and prepareStatement connect on demand when no connection is
 * held. Every connect applies the autocommit flag and replaces the static Fields unicode setting
 * with the vendor's. Every disconnect restores the saved setting and closes the connection, so
 * each connect must be paired with a disconnect through close. Methods that need an open
 * connection throw ContentRuntimeException when none is held.
 */
package com.lansadex.content.rdbms.connection;

import com.lansadex.connectionpool.pool.PoolManager;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.schema.Fields;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class RdbmsConnection
{
	// Context used when no ConnectionContext is given
	private static ConnectionContext primaryContext = null;

	/**
	 * Resolves and caches the content connection context on first use; synchronized so concurrent
	 * first callers build it once. A DataException is wrapped in an unchecked exception because
	 * the no-arg constructor declares no checked exceptions.
	 */
	private static synchronized ConnectionContext primaryContext()
	{
		if (primaryContext == null)
		{
			try
			{
				primaryContext = RdbmsContext.content().getConnectionContext();
			}
			catch (DataException e)
			{
				throw new ContentRuntimeException(e);
			}
		}
		
		return primaryContext;
	}
	
	private final PoolManager pool;
	private final ConnectionContext context;

	private Connection connection = null;
	private Statement statement = null;
	/**
	 * Read only inside connect, so changing it affects the next connection taken, not the one
	 * already held.
	 */
	private boolean autocommit = false;
	/**
	 * Fields unicode setting saved by connect and put back by disconnect.
	 */
	private boolean savedUnicode;

	public RdbmsConnection()
	{
		context = primaryContext();
		pool = context.getConnectionPool();
	}
	
	public RdbmsConnection(ConnectionContext context) throws DataException
	{
		this.context = context;
		pool = context.getConnectionPool();
	}

	public ConnectionContext getContext()
	{
		return context;
	}

	public PoolManager getPool()
	{
		return context.getConnectionPool();
	}

	public void setAutocommit(boolean autocommit)
	{
		this.autocommit = autocommit;
	}

	public Statement open() throws SQLException
	{
		// A second open without close is rejected, so the held connection is never overwritten.
		if (connection != null) throw new ContentRuntimeException("Connection already open");

		try
		{
			connect();
			return getStatement();
		}
		finally
		{
			// If connect or getStatement failed after a connection was borrowed, no statement
			// exists yet, so the connection is released before the exception propagates.
			if (connection != null && statement == null)
				disconnect();
		}
	}

	public void rollback() throws SQLException
	{
		if (connection == null) throw new ContentRuntimeException("Connection not open");
		connection.rollback();
	}

	public void commit() throws SQLException
	{
		if (connection == null) throw new ContentRuntimeException("Connection not open");
		connection.commit();
	}

	public void close()
	{
		close(true);
	}

	public void close(boolean validate)
	{
		if (connection != null)
		{
			disconnect();
			// Dropping the cached statement makes the next getStatement create one on the new
			// connection.
			statement = null;
		}
	}

	/**
	 * Releases a connection still held when the object is garbage-collected.
	 */
	protected void finalize() throws Throwable
	{
		close(true);
	}

	public boolean isOpen()
	{
		return connection != null;
	}

	public Statement getStatement() throws SQLException
	{
		if (connection == null) throw new ContentRuntimeException("Connection not open");
		// Created once per connection and reused by every later call until close.
		if (statement == null) statement = connection.createStatement();
		return statement;
	}

	/**
	 * Unlike getStatement, returns a new statement that the caller owns; if no connection is held,
	 * it connects first, and that connection stays held until close.
	 */
	public Statement createStatement() throws SQLException
	{
		Statement statement = null;

		if (connection == null)
		{
			try
			{
				connect();
				statement = connection.createStatement();
			}
			finally
			{
				if (connection != null && statement == null)
					disconnect();
			}
		}
		else
		{
			statement = connection.createStatement();
		}

		return statement;
	}

	public PreparedStatement prepareStatement(String query) throws SQLException
	{
		// A null query is rejected before any connection is borrowed. The on-demand connect below
		// works the same way as in createStatement.
		if (query == null) throw new ContentRuntimeException("Statement is null");
		PreparedStatement statement = null;

		if (connection == null)
		{
			try
			{
				connect();
				statement = connection.prepareStatement(query);
			}
			finally
			{
				if (connection != null && statement == null)
					disconnect();
			}
		}
		else
		{
			statement = connection.prepareStatement(query);
		}

		return statement;
	}

	/**
	 * getPrepared and openPrepared only delegate to prepareStatement.
	 */
	public PreparedStatement getPrepared(String query) throws SQLException
	{
		return prepareStatement(query);
	}

	public PreparedStatement openPrepared(String query) throws SQLException
	{
		return prepareStatement(query);
	}

	public void closePrepared(PreparedStatement statement) throws SQLException
	{
		if (statement == null) throw new ContentRuntimeException("Statement is null");
		if (connection == null) throw new ContentRuntimeException("Connection not open");
		// Closes only the statement; the connection stays held.
		statement.close();
	}

	public DatabaseMetaData getMetaData() throws SQLException
    {
        if (connection == null) throw new ContentRuntimeException("Connection not open");
        return connection.getMetaData();
    }
    
    private void connect() throws SQLException
    {
        connection = pool.getConnection();
        connection.setAutoCommit(autocommit);
        // The current unicode flag is saved before being overwritten with the vendor's support,
        // because Fields holds it statically for everyone.
        savedUnicode = Fields.useUnicode();
        Fields.setUnicode(context.getContext().getVendor().supportsUnicode());
    }

	private void disconnect()
	{
		Fields.setUnicode(savedUnicode);

		try
		{
			// Close errors are ignored so that connection is still reset to null and isOpen
			// reports false afterwards.
			connection.close();
		}
		catch (Throwable x)
		{
			// do nothing
		}

		connection = null;
	}
}
