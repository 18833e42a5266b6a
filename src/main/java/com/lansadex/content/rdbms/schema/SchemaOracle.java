package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.impl.RdbmsContext;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Oracle specific methods.
 */

public class SchemaOracle
  extends Schema
{

/**
 *	Calls the superclass (Schema) constructor to initialize the 
 *	instance variables once the initial RdbmsContext object has been created.
 *
 *	@exception DataException    Thrown by the Schema constructor.
 */
public SchemaOracle(RdbmsContext rdbmsContext) throws DataException
  {
  super(rdbmsContext);
  }	

/**
 *	Creating a database is not supported with the Oracle schema.
 *
 *	@exception  Exception       Always thrown.
 */
protected void createDatabase() throws Exception
  {
  // Oracle schemas must be created outside this tool, so any create request fails at once.
  throw new ContentRuntimeException("Create database not support with the Oracle schema");
  }

/**
 *	Deleting a database is not supported with the Oracle schema.
 *
 *	@exception  Exception       Always thrown.
 */
protected void deleteDatabase() throws Exception
  {
  // Deletion is likewise refused rather than attempted.
  throw new ContentRuntimeException("Delete database not support with the Oracle schema");
  }

/**
 *	Drops an index.
 *
 *	@exception  SQLException       If a database access error occurs.
 */
public void dropIndex(Statement statement, String table, String index) throws SQLException
  {
  // Oracle index names are schema-wide, so the table argument is not used here.
  statement.executeUpdate("DROP INDEX "+index);
  }

}
