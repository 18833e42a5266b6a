/*
 * Captures a read-only snapshot of an RDBMS context's connection settings when constructed: the
 * vendor, JDBC driver, URL and user name, exposed through getters and rendered by the ToString
 * utility.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.util.ToString;

public class RdbmsConnectionSettings
{
    private final String rdbmsVendor;
    private final String jdbcDriver;
    private final String jdbcUrl;
    private final String userName;

    public RdbmsConnectionSettings(RdbmsContext rdbmsContext)
    {
        ConnectionContext cc = rdbmsContext.getConnectionContext();
        // The vendor is recorded as the class name of the context's vendor object, not as a
        // configured name.
        rdbmsVendor = rdbmsContext.getVendor().getClass().getName();
        jdbcDriver = cc.getDriverClass();
        jdbcUrl = cc.getConnectionUrl();
        userName = cc.getConnectionUser();
    }
    
    public String getRdbmsVendor()
    {
        return rdbmsVendor;
    }

    public String getJdbcDriver()
    {
        return jdbcDriver;
    }

    public String getJdbcUrl()
    {
        return jdbcUrl;
    }

    public String getUserName()
    {
        return userName;
    }
    
    // ------------
    // Object Facet
    // ------------
    public String toString()
    {
        return ToString.toString(this, RdbmsConnectionSettings.class);
    }
}
