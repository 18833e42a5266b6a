/*
 * Hands out connections and takes them back; ManagedConnection opens and closes through it.
 */
package com.lansadex.content.util.sql;

import java.sql.Connection;

public interface ConnectionSource
{
    public abstract Connection acquireConnection() throws Exception;

    public abstract void releaseConnection(Connection connection) throws Exception;
}
