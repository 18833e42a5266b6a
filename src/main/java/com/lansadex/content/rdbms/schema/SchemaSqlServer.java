package com.lansadex.content.rdbms.schema;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.impl.RdbmsContext;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * MS-SQL Server specific methods.
 */

public class SchemaSqlServer
  extends Schema
{

/**
 *	Calls the superclass (Schema) constructor to initialize the 
 *	instance variables once the initial RdbmsContext object has been created.
 *
 *	@exception DataException    Thrown by the Schema constructor.
 */
public SchemaSqlServer(RdbmsContext rdbmsContext) throws DataException
  {
  super(rdbmsContext);
  }

/**
 *	Creates a database schema.
 *
 *	@exception  Exception       SQLExceptions that occur during create are thrown here.
 */
protected void createDatabase() throws Exception
  {
  println("  Creating "+databaseName+"...");
  // A fresh context is used, since the target database does not exist yet and cannot be connected
  // to.
  SchemaConnection schemaConnection = new SchemaConnection(RdbmsContext.create().getConnectionContext());
  try
    {
    Statement statement = schemaConnection.open();

    // CREATE DATABASE
    statement.executeUpdate("CREATE DATABASE ["+databaseName+"]");
    // Commit before close, otherwise close would roll the work back.
    schemaConnection.commit();
    }
  finally
    {
    try { schemaConnection.close(); } catch (Exception x) { }
    }
  }

/**
 *	Deletes a database schema.
 *
 *	@exception  Exception       SQLExceptions that occur during delete are thrown here.
 */
protected void deleteDatabase() throws Exception
  {
  println("  Deleting "+databaseName+"...");
  // Uses its own connection, separate from the database being dropped.
  SchemaConnection schemaConnection = new SchemaConnection(RdbmsContext.create().getConnectionContext());
  try
    {
    // DROP DATABASE (an SQLException is ignored when the vendor error code is 0)
    try
      {
      Statement statement = schemaConnection.open();
      statement.executeUpdate("DROP DATABASE ["+databaseName+"]");
      schemaConnection.commit();
      }
    catch
    (SQLException e)
      {
      // Only an error whose vendor code is zero is ignored; every other failure is rethrown to the
      // caller.
      if (vendor.getErrorCode(1, e) != 0) throw e;
      }
    }
   finally
    {
    try { schemaConnection.close(); } catch (Exception x) { }
    }
  }

/**
 *	Drops an index.
 *
 *	@exception  SQLException       If a database access error occurs.
 */
public void dropIndex(Statement statement, String table, String index) throws SQLException
  {
  // SQL Server scopes index names to a table, so the name is qualified as table.index (the vendor
  // gives H2's form, where index names are unique in the schema).
  statement.executeUpdate(vendor.getDropIndexStatement(table, index));
  }

}
