// Stand-in for the SQL Server JDBC driver (outside product, not available): a URL
// jdbc:microsoft:sqlserver://host:port;DatabaseName=name connects over H2's TCP server at that host
// and port to the H2 database of that name in the server's base folder, in SQL Server mode. An
// empty port is H2's default.
package com.microsoft.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver
{
    private static final String PREFIX = "jdbc:microsoft:sqlserver://";

    private final Driver h2 = new org.h2.Driver();

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring(PREFIX.length()).split(";");
        String database = null;
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals > 0 && parts[i].substring(0, equals).trim().equalsIgnoreCase("DatabaseName")) {
                database = parts[i].substring(equals + 1).trim();
            }
        }
        if (database == null || database.length() == 0) {
            throw new SQLException("The URL names no DatabaseName: " + url);
        }
        String server = parts[0].endsWith(":") ? parts[0].substring(0, parts[0].length() - 1) : parts[0];
        // Opens an H2 database in SQL Server mode, unlike the real driver, which talks to SQL
        // Server. URL properties other than DatabaseName are ignored.
        return h2.connect("jdbc:h2:tcp://" + server + "/./" + database + ";MODE=MSSQLServer", info);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
