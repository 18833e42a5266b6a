package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.rdbms.connection.ConnectionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A connection suitable for the schema classes.
 */

public class SchemaConnection
{

/**
 * Creates a SchemaConnection object based on the specified connection context.
 *
 * @param connectionContext A connection context.
 */

public SchemaConnection(ConnectionContext connectionContext)
  {
    this.connectionContext = connectionContext;
  }

/**
 * Opens the connection to the database and returns a statement.
 *
 * @return A statement.
 * @exception SQLException A database problem occurred.
 */

public Statement open() throws SQLException
  {
  // A second open without close is rejected, so the first connection is never silently leaked.
  if (opened)
    throw new ContentRuntimeException("Connection already open");
  try
    {
    connection = connectionContext.connect();
    statement = connection.createStatement();
    committed = false;
    opened = true;
    return statement;
    }
  finally
    {
    // opened is set only after both calls succeed, so a failure in connect or createStatement
    // lands here; connection may still be null if connect itself threw, and the
    // NullPointerException from close is swallowed.
    if (!opened)
      {
      try { connection.close(); } catch (Exception x) { }
      connection = null;
      }
    }
  }

/**
 * Commits any database changes associated with this connection.
 *
 * @exception SQLException A database problem occurred.
 */

public void commit() throws SQLException
  {
  if (!opened)
    throw new ContentRuntimeException("Connection not open");
  connection.commit();
  // Marks the work as kept so close skips the rollback; later changes on the same connection are
  // not rolled back by close.
  committed = true;
  }

/**
 * Closes the connection and any associated resources, if necessary.
 * If any changes have not been committed then they are rolled back.
 */

public void close()
  {
  if (opened)
    {
    // Each resource is closed in its own try so one failure does not stop the rest of the cleanup.
    try { statement.close(); } catch (Exception x) { }
    // Anything not committed since open is rolled back before closing, so a failed schema step
    // leaves no partial changes.
    try { if (!committed) connection.rollback(); } catch (Exception x) { }
    try { connection.close(); } catch (Exception x) { }
    connection = null;
    statement = null;
    opened = false;
    }
  }

/**
 * Called by the garbage collector on an object when garbage collection
 * determines that there are no more references to the object.
 */

protected void finalize() throws Throwable
  {
  // Safety net for callers that forget close; close is a no-op when already closed.
  close();
  }

/**
 * Returns the java.sql.Connection object associated with this connection.
 *
 * @return A java.sql.Connection object.
 */

public Connection getConnection()
  {
  if (!opened)
    throw new ContentRuntimeException("Connection not open");
  return connection;
  }

/**
 * Returns the java.sql.Statement object associated with this connection.
 *
 * @return A java.sql.Statement object.
 */

public Statement getStatement()
  {
  if (!opened)
    throw new ContentRuntimeException("Connection not open");
  return statement;
  }

/**
 * Creates a java.sql.Statement object.
 *
 * @return A java.sql.Statement object.
 * @exception SQLException A database problem occurred.
 */

public Statement createStatement() throws SQLException
  {
  if (!opened)
    throw new ContentRuntimeException("Connection not open");
  // The caller owns the returned statement and must close it; close only releases the shared
  // statement.
  return connection.createStatement();
  }

/**
 * Creates a java.sql.PreparedStatement object.
 *
 * @return A java.sql.PreparedStatement object.
 * @exception SQLException A database problem occurred.
 */

public PreparedStatement prepareStatement(String query) throws SQLException
  {
  if (!opened)
    throw new ContentRuntimeException("Connection not open");
  return connection.prepareStatement(query);
  }

/**
 * The associated connection context.
 */

private final ConnectionContext connectionContext;

/**
 * The java.sql.Connection object associated with this SchemaConnection.
 */

private Connection connection = null;

/**
 * The java.sql.Statement object associated with this SchemaConnection.
 */

private Statement statement = null;

/**
 * If true indicates that the last transaction was committed.
 */

private boolean committed = false;

/**
 * If true indicates that the connection has been opened.
 */

private boolean opened = false;

}
