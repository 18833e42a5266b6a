package com.lansadex.content.rdbms.connection;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.util.sql.ConnectionException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A data source giving out the connections of a database context, with the context's own
 * credentials.
 */
public abstract class RdbmsDataSource implements DataSource
{
	private PrintWriter logWriter;
	private int loginTimeout;

	public abstract RdbmsContext getContext() throws DataException;

	public Connection getConnection() throws SQLException
	{
		try
		{
			// The connection comes from the context's settings: pooled or direct, as connect()
			// decides.
			return getContext().getConnectionContext().connect();
		}
		catch (DataException e)
		{
			// A context that cannot be resolved reaches the caller as a ConnectionException
			// wrapping the DataException.
			throw new ConnectionException(e);
		}
	}

	/**
	 * Other credentials than the context's are not supported.
	 */
	public Connection getConnection(String username, String password) throws SQLException
	{
		// This always throws, whatever the credentials and even when they match the settings.
		throw new SQLFeatureNotSupportedException("Connections use the credentials of the database settings");
	}

	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter logWriter)
	{
		this.logWriter = logWriter;
	}

	public int getLoginTimeout()
	{
		return loginTimeout;
	}

	public void setLoginTimeout(int loginTimeout)
	{
		this.loginTimeout = loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		// There is no parent logger to give.
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Nothing is wrapped beneath this object. Only the types this object already is can be
		// unwrapped.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface)
	{
		return iface.isInstance(this);
	}
}
