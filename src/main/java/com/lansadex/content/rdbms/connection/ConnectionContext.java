package com.lansadex.content.rdbms.connection;

import com.lansadex.connectionpool.pool.PoolManager;
import com.lansadex.content.rdbms.impl.RdbmsContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The connection details of a database context, read from its settings, and the connections
 * made from them: pooled for pooled contexts, direct otherwise.
 */
public class ConnectionContext
{
	// Pools by URL and user, shared by the contexts that name the same database
	private static final Map pools = new HashMap();

	private final RdbmsContext context;

	public ConnectionContext(RdbmsContext context)
	{
		this.context = context;
	}

	public RdbmsContext getContext()
	{
		return context;
	}

	/**
	 * "datadirect" for the DataDirect drivers; "h2" for the H2 driver standing in for SQL Server.
	 */
	public String getDriverVendor()
	{
		return getSetting("com.lansadex.content.rdbms.DriverVendor");
	}

	/**
	 * "sqlserver" or "oracle".
	 */
	public String getDatabaseVendor()
	{
		return getSetting("com.lansadex.content.rdbms.DatabaseVendor");
	}

	public String getDatabaseVersion()
	{
		return getSetting("com.lansadex.content.rdbms.DatabaseVersion");
	}

	public String getDriverClass()
	{
		return getSetting("javax.jdo.option.ConnectionDriverName");
	}

	public String getConnectionUrl()
	{
		return getSetting("javax.jdo.option.ConnectionURL");
	}

	public String getConnectionUser()
	{
		return getSetting("javax.jdo.option.ConnectionUserName");
	}

	public String getConnectionDatabase()
	{
		return getSetting("com.lansadex.content.rdbms.ConnectionDatabase");
	}

	public String getConnectionHost()
	{
		return getSetting("com.lansadex.content.rdbms.ConnectionHost");
	}

	public String getConnectionPort()
	{
		return getSetting("com.lansadex.content.rdbms.ConnectionPort");
	}

	/**
	 * The pool of this context's database, made on first use and again after a flush.
	 */
	public PoolManager getConnectionPool()
	{
		// The key joins URL and user, so contexts naming the same database and user share one
		// pool. That pool keeps the password of whichever context made it first, until a flush.
		String key = getConnectionUrl() + "\n" + getConnectionUser();
		// One lock around lookup and creation, so two threads cannot each make a pool for the same
		// key.
		synchronized (pools)
		{
			PoolManager pool = (PoolManager)pools.get(key);
			if (pool == null)
			{
				pool = new PoolManager(getConnectionUrl(), getConnectionUser(), getConnectionPassword());
				pools.put(key, pool);
			}
			return pool;
		}
	}

	/**
	 * Opens a connection; the caller closes it.
	 */
	public Connection connect() throws SQLException
	{
		// A pooled context takes its connection from the pool, and the driver class setting is not
		// read.
		if (context.isConnectionPoolUsed())
			return getConnectionPool().getConnection();

		try
		{
			// Loading the driver class lets it register with DriverManager before the URL is
			// resolved.
			Class.forName(getDriverClass());
		}
		catch (ClassNotFoundException e)
		{
			throw new SQLException("JDBC driver not found: " + getDriverClass(), e);
		}
		return DriverManager.getConnection(getConnectionUrl(), getConnectionUser(), getConnectionPassword());
	}

	/**
	 * Throws when no connection can be made.
	 */
	public void testConnection() throws SQLException
	{
		// The connection is opened only to prove it can be, then closed at once.
		connect().close();
	}

	/**
	 * Closes every pool; connections in use close when they are given back.
	 */
	public static void flush()
	{
		synchronized (pools)
		{
			for (Iterator i = pools.values().iterator(); i.hasNext();)
				((PoolManager)i.next()).close();
			// After clearing, the next getConnectionPool makes a new pool with the current
			// settings.
			pools.clear();
		}
	}

	private String getConnectionPassword()
	{
		// A missing password becomes the empty string, while a missing setting elsewhere in this
		// class returns null.
		return context.getSettings().getProperty("javax.jdo.option.ConnectionPassword", "");
	}

	private String getSetting(String key)
	{
		return context.getSettings().getProperty(key);
	}
}
