// Stand-in for the connection pool (outside product, not available): H2's JdbcConnectionPool over
// the database at a JDBC URL.
package com.lansadex.connectionpool.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;

public class PoolManager
{
    private final JdbcConnectionPool pool;

    public PoolManager(String url, String user, String password)
    {
        pool = JdbcConnectionPool.create(url, user, password);
    }

    /**
     * Takes a connection from the pool; closing it gives it back.
     */
    public Connection getConnection() throws SQLException
    {
        return pool.getConnection();
    }

    /**
     * Closes the pool's idle connections; connections in use close when they are given back.
     */
    public void close()
    {
        pool.dispose();
    }

    /**
     * Returns the driver's own result set behind a result set of a pooled connection.
     */
    public static Object getDataSourceObject(ResultSet resultSet) throws SQLException
    {
        return resultSet.unwrap(ResultSet.class);
    }
}
