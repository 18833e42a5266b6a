/*
 * Probes the content database, the portal database and the document repository so their
 * reachability and privileges can be checked. The validate and config methods let any failure
 * propagate to the caller. The three test methods instead catch every Throwable into a Results
 * object, and each closes its connection in a finally block. testTableCreation drops, creates and
 * drops a scratch table with a commit after each step, testTableAccess reads a value and writes it
 * back, and testPortalAccess only reads a row.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.content.rdbms.files.RepositoryStore;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.impl.Vendor;
import com.lansadex.content.util.config.MissingValueException;
import com.lansadex.content.util.config.XmlConfig;
import com.lansadex.dr.DocumentRepository;
import com.lansadex.dr.RepositoryException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Diagnostic methods used to troubleshoot the content server environment.
 */
public final class RdbmsDiagnostics 
{

//////////////////////////////////////////////////////////////////////////
// class definitions
//////////////////////////////////////////////////////////////////////////

/**
 * Result object.
 */
public static final class Results
  {
  /**
   * Set just after open succeeds, so a true value with a non-null exception means the failure came
   * after the connection was made.
   */
  public boolean    connected;
  /**
   * Taken from the connection context before open is called, so it is filled even when the
   * connection cannot be made.
   */
  public String     url;
  public String     table;
  /**
   * Left null by testTableCreation, which works on a whole table rather than a column.
   */
  public String     column;
  /**
   * The first Throwable caught by a test method, or null when every step succeeded.
   */
  public Throwable  exception;
  
  }

//////////////////////////////////////////////////////////////////////////
// public behaviour
//////////////////////////////////////////////////////////////////////////

public static RdbmsConnectionSettings getConnectionSettings()
  throws DataException
  {
  // Wraps the content database context; getPortalConnectionSettings does the same for the portal
  // context.
  return new RdbmsConnectionSettings(RdbmsContext.content());
  }

public static RdbmsConnectionSettings getPortalConnectionSettings()
  throws DataException
  {
  return new RdbmsConnectionSettings(RdbmsContext.portal());
  }

public static void validateConnection()
  throws SQLException, DataException
  {
  // Opens a connection and closes it at once, so normal return means a connection could be made,
  // while a failure is thrown to the caller.
  RdbmsContext.content().getConnectionContext().connect().close();
  }

public static void validatePortalConnection()
  throws SQLException, DataException
  {
  RdbmsContext.portal().getConnectionContext().connect().close();
  }

/**
 * Loads the repository config and asks RepositoryStore for a repository built from it; no call is
 * made on the returned repository.
 */
public static DocumentRepository validateDocumentRepositoryConnection()
  throws IOException, MissingValueException, RepositoryException
  {
  XmlConfig drconfig = RepositoryStore.getConfig();
  DocumentRepository repo = RepositoryStore.getRepository(drconfig);
  return repo;
  }
  
public static XmlConfig getDocumentRepositoryConfig()
  throws IOException, MissingValueException
  {
  return RepositoryStore.getConfig();
  }

public static Results testTableCreation()
  {
  Results results = new Results();
  results.table = "PCSCREATETABLETEST";

  // Built outside the try block, so a failure in this constructor or in getContext reaches the
  // caller instead of being stored in results.
  RdbmsConnection connection = new RdbmsConnection();
  results.url = (connection.getContext() ).getConnectionUrl();
  
  try
    {
    Statement statement = connection.open();

    results.connected = true;
    
    // Try to prepare for attempting to create a table.
    try
      {
      // Clears any leftover table from an earlier run so the CREATE below does not fail on an
      // existing name; an error here is ignored.
      statement.executeUpdate("DROP TABLE " + results.table);
      }
    catch (Exception e)
      {
      // Table may currently exist, but we don't care.
      }
    // Ends the drop attempt's work before the CREATE runs.
    connection.commit();

    Vendor vendor = (RdbmsContext.content() ).getVendor();
    // Both column types come from the content vendor's getFieldType(5), so the DDL uses that
    // database's own type name.
    statement.executeUpdate(
      "CREATE TABLE "  + results.table + " ("
       + "column1 "    + vendor.getFieldType(5) + " NULL, "
       + "column2 "    + vendor.getFieldType(5) + " NULL)");
    connection.commit();

    // Removes the scratch table again; if an earlier step throws, this and the statement close are
    // skipped and only the connection is closed in finally.
    statement.executeUpdate("DROP TABLE " + results.table);
    connection.commit();

    statement.close();
    }
  catch (Throwable t)
    {
    results.exception = t;
    }
  finally
    {
    connection.close();
    }

  return results;
  }

public static Results testTableAccess()
  {
  Results results = new Results();
  results.table = "PCSSYSTEM";
  results.column = "CREATEDVERSION";

  RdbmsConnection connection = new RdbmsConnection();
  results.url = (connection.getContext() ).getConnectionUrl();
  
  try
    {
    Statement statement = connection.open();

    results.connected = true;
    
    ResultSet resultSet = statement.executeQuery("SELECT " + results.column 
                                                       + " FROM " + results.table);

    // The result of next is not checked, so an empty table makes getInt throw, and that exception
    // is stored in results.
    resultSet.next();
    int temp = resultSet.getInt(1);

    // Write the value back unchanged to verify update access.
    statement.executeUpdate("UPDATE "  + results.table
                            + " SET " + results.column
                            + " = " + Integer.toString(temp));

    // If 105 is read, the statement run is "UPDATE PCSSYSTEM SET CREATEDVERSION = 105"; committing
    // it checks write privilege as well as read.
    connection.commit();

    statement.close();
    }
  catch (Throwable t)
    {
    results.exception = t;
    }
  finally
    {
    connection.close();
    }

  return results;
  }

public static Results testPortalAccess()
  {
  Results results = new Results();
  results.table = "PTUSERS";
  results.column = "OWNERID";

  // Starts as null because the portal connection is built inside the try, and finally must skip
  // close when that construction failed.
  RdbmsConnection connection = null;
  try
    {
    // Uses the portal database context instead of the default context used by the other two tests.
    connection = new RdbmsConnection((RdbmsContext.portal() ).getConnectionContext());
    results.url = (connection.getContext() ).getConnectionUrl();
    
    Statement statement = connection.open();

    results.connected = true;

    ResultSet resultSet = statement.executeQuery("SELECT " + results.column
                                                 + " FROM " + results.table
                                                 + " WHERE OBJECTID = 1");

    // Only moves to the first row and reads nothing, so success shows the table can be queried
    // even when no row matches.
    resultSet.next();

    resultSet.close();
    statement.close();
    }
  catch (Throwable t)
    {
    results.exception = t;
    }
  finally
    {
    if (connection != null)
      connection.close();
    }

  return results;
  }

}
