/*
 * Reads the database's schema version from the PCSSYSTEM table and, based on it, creates,
 * upgrades, deletes or resets the tables that a Definition describes; vendor-specific database and
 * index handling is left to subclasses. Each public entry point first calls initializeStatus,
 * which fills the version, date and private-database fields that all later steps compare against.
 * createTables, updateTables and deleteTables each open their own connection, store it in the
 * shared schemaConnection field while they work and clear it afterwards. Definition records,
 * updates, statements and removes run only when their flags and versions match the current
 * version.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.RdbmsSchemaStatus;
import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.content.rdbms.files.Files;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.impl.RdbmsSysprop;
import com.lansadex.content.rdbms.impl.Vendor;

import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Schema implements Definition.DynamicSource
{
  /**
   * Supplies the vendor and connection context that the constructor copies into the fields below.
   */
  protected final RdbmsContext rdbmsContext;

  final Vendor vendor;

  protected ConnectionContext connectionContext;

  protected final String databaseName;

  protected final String forDatabaseName;

  protected static final Log log;

  /**
   * Only a trimmed "true", in any letter case, turns verbose output on; any other value of the
   * system property turns it off, and the default is on.
   */
  protected boolean verbose = RdbmsSysprop.get("schema.verbose", "true")
        .trim().toLowerCase().equals("true");

  /**
   * Built lazily by getDefinition and cleared by initializeStatus, so the definition is rebuilt
   * after each status refresh.
   */
  private Definition definition = null;

  /**
   * Time of the most recent initializeStatus call, exposed through getNow; null until status has
   * been read once.
   */
  Date now = null;

  /**
   * Set only while createTables, updateTables or deleteTables runs and reset to null afterwards;
   * deleteTable and executeRemove commit through it, so they work only when called from inside one
   * of those three methods.
   */
  RdbmsConnection schemaConnection = null;

  /**
   * Copy of currentVersion taken at the start of each operation, before the schema is changed, so
   * the status can show the version the process started with.
   */
  int startupVersion = 0;

  /**
   * Version read from PCSSYSTEM, or 0 when no schema exists; the version filters on records,
   * updates, statements and removes all compare against this value.
   */
  int currentVersion = 0;

  int priorVersion = 0;

  int createdVersion = 0;

  /**
   * Version of the definition this code carries, from getDefinition().getVersion().
   */
  int latestVersion = 0;

  protected java.util.Date createdDate = null;

  protected java.util.Date updatedDate = null;

  /**
   * True only when the stored flag is set and the vendor supports private databases; it decides
   * whether a whole database or only its tables are created and deleted.
   */
  boolean privateDatabase = false;

  /**
   * Reads the database name once from the connection context; the suffix built from it is reused
   * in every log and error message.
   */
  protected Schema(RdbmsContext rdbmsContext) throws DataException
  {
    this.rdbmsContext = rdbmsContext;
    vendor = rdbmsContext.getVendor();
    connectionContext = rdbmsContext.getConnectionContext();
    databaseName = connectionContext.getConnectionDatabase();
    // The suffix becomes " for NAME" only for vendors with private databases and is empty
    // otherwise, so messages read "Creating schema for NAME..." or "Creating schema...".
    forDatabaseName = vendor.supportsPrivateDatabases() ? new StringBuffer().append(" for ").append(databaseName).toString() : "";
  }

  /**
   * Refreshes every status field from the database before taking the snapshot, so the returned
   * status is never stale.
   */
  public RdbmsSchemaStatus getStatus() throws DataException
  {
    initializeStatus();
    return this.makeStatus();
  }

  /**
   * Copies the fields into a new status object; later changes to this schema do not alter a status
   * already returned.
   */
  private RdbmsSchemaStatus makeStatus()
  {
    RdbmsSchemaStatus schemaStatus = new RdbmsSchemaStatus();
    schemaStatus.startupVersion = startupVersion;
    schemaStatus.currentVersion = currentVersion;
    schemaStatus.priorVersion = priorVersion;
    schemaStatus.createdVersion = createdVersion;
    schemaStatus.latestVersion = latestVersion;
    schemaStatus.createdDate = createdDate;
    schemaStatus.updatedDate = updatedDate;
    schemaStatus.privateDatabase = privateDatabase;
    return schemaStatus;
  }

  /**
   * Writes the status lines through the class log at info level.
   */
  public void printStatus(PrintStream out)
  {
    log.info("Schema Status");
    log.info(new StringBuffer().append("    Created Version:  ").append(this.createdVersion).toString());
    log.info(new StringBuffer().append("    Prior Version:    ").append(this.priorVersion).toString());
    log.info(new StringBuffer().append("    Current Version:  ").append(this.currentVersion).toString());
    log.info(new StringBuffer().append("    Latest Version:   ").append(this.latestVersion).toString());
    log.info(new StringBuffer().append("    Created Date:     ").append(this.createdDate).toString());
    log.info(new StringBuffer().append("    Updated Date:     ").append(this.updatedDate).toString());
    log.info(new StringBuffer().append("    Private Database: ").append(this.privateDatabase).toString());
  }

  protected void initializeAndPrintStatus() throws DataException
  {
    initializeStatus();
    printStatus(null);
  }

  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  /**
   * The status is printed before and, when something changed, after the work. The passive-mode
   * check comes before the create and upgrade branches, so a passive instance fails whenever the
   * version differs from the latest, including when no schema exists (0 against, say, 70).
   */
  public RdbmsSchemaStatus initialize() throws DataException
  {
    this.initializeAndPrintStatus();
    startupVersion = currentVersion;
    
    ConnectionContext.flush();

    // A version other than the latest is rejected only when ContentSystem.isZombie() reports true.
    if ((currentVersion != latestVersion) && (ContentSystem.isZombie()))
    {
      throw new DataDatabaseException(new StringBuffer().append("SCHEMAVERSION=").append(currentVersion).append(" - ").append("this instance is in passive mode, start main instance first to upgrade schema").toString());
    }
    if (currentVersion == 0)
    {
      log.info(new StringBuffer().append("Creating schema").append(forDatabaseName).append("...").toString());
      createSchema();
      log.info("Schema created.");
    }
    else if (currentVersion < latestVersion)
    {
      log.info(new StringBuffer().append("Updating schema").append(forDatabaseName).append("...").toString());
      updateSchema();
      log.info("Schema updated.");
    }
    else
    {
      // initializeStatus rejects versions above latestVersion, so this branch is reached only when
      // the schema is already at the latest version; no second status read is needed.
      return makeStatus();
    }
    this.initializeAndPrintStatus();
    return makeStatus();
  }

  /**
   * Unlike initialize, this only creates and never upgrades; an existing schema at any accepted
   * version is left alone.
   */
  public void create() throws DataException
  {
    this.initializeStatus();
    startupVersion = currentVersion;

    log.info(new StringBuffer().append("Creating schema").append(forDatabaseName).append("...").toString());
    if (currentVersion == 0)
    {
      this.createSchema();
      log.info("Schema created.");
    }
    else
    {
      log.info("Schema already exists.");
    }
    this.initializeAndPrintStatus();
  }

  /**
   * Creates the schema when none exists, so an update call also works on an empty database.
   */
  public void update() throws DataException
  {
    this.initializeAndPrintStatus();
    startupVersion = currentVersion;

    log.info(new StringBuffer().append("Updating schema").append(forDatabaseName).append("...").toString());
    if (currentVersion == 0)
    {
      this.createSchema();
      log.info("Schema created.");
      this.initializeAndPrintStatus();
    }
    else if (currentVersion < latestVersion)
    {
      this.updateSchema();
      log.info("Schema updated.");
      this.initializeAndPrintStatus();
    }
    else
    {
      log.info("Schema already up to date.");
    }
  }

  /**
   * A status failure is logged and ignored so that a damaged schema can still be deleted.
   * initializeStatus zeroes currentVersion before reading, so a failure before the read leaves 0
   * and "Schema not found"; a failure after it, such as a version of 40 failing the range check,
   * keeps 40 and the schema is deleted.
   */
  public void delete() throws DataException
  {
    try
    {
      this.initializeAndPrintStatus();
    }
    catch (Throwable t)
    {
      log.error("Error initializing status, continuing...", t);
    }
    startupVersion = currentVersion;

    log.info(new StringBuffer().append("Deleting schema").append(forDatabaseName).append("...").toString());
    if (currentVersion != 0)
    {
      deleteSchema();
      log.info("Schema deleted.");
      this.initializeStatus();
    }
    else
    {
      log.info("Schema not found.");
    }
  }

  /**
   * Like delete, tolerates a failed status read, but it always finishes by creating a fresh
   * schema, whether or not something was deleted first.
   */
  public void reset() throws DataException
  {
    try
    {
      this.initializeStatus();
    }
    catch (Throwable t)
    {
      log.error("Error initializing status, continuing...", t);
    }
    startupVersion = currentVersion;

    log.info(new StringBuffer().append("Resetting schema").append(forDatabaseName).append("...").toString());
    if (currentVersion != 0)
    {
      deleteSchema();
      log.info("Schema deleted.");
      this.initializeStatus();
    }
    createSchema();
    log.info("Schema created.");
    this.initializeStatus();
  }

  /**
   * Clears all status fields first so that an early return or an exception never leaves values
   * from an earlier call. Two cases count as "no schema" and return with currentVersion at 0: the
   * connection cannot be opened, or PCSSYSTEM cannot be queried, each judged by the vendor's error
   * mapping. Otherwise the version must fall between 54 and latestVersion inclusive; for example,
   * 53 or latestVersion + 1 throws.
   */
  protected void initializeStatus() throws DataException
  {
    // Clear the status
    currentVersion = 0;
    priorVersion = 0;
    createdVersion = 0;
    latestVersion = 0;
    createdDate = null;
    updatedDate = null;
    privateDatabase = false;
    // Capture the current time
    now = new Date();
    // Clear the definition
    definition = null;
    // Open the connection
    ResultSet resultSet = null;
    // A local connection that hides the schemaConnection field; status reads never touch the
    // connection used for schema changes.
    RdbmsConnection schemaConnection = new RdbmsConnection();
    schemaConnection.setAutocommit(true);
    try
    {
      // Get the status
      Statement statement = null;
      try
      {
        statement = schemaConnection.open();
      }
      catch (SQLException e)
      {
        // A connection failure of this kind means no schema exists yet
        if (vendor.getErrorCode(0, e) == 0)
        {
          // With no connection possible, a private database is assumed for vendors that support
          // one, so createSchema will create the database before its tables.
          privateDatabase = vendor.supportsPrivateDatabases();
          latestVersion = getDefinition().getVersion();
          return;
        }
        throw e;
      }
      try
      {
        resultSet = statement.executeQuery("SELECT SCHEMAVERSION, CREATEDVERSION, CREATEDDATE, UPDATEDDATE, PRIVATEDATABASE FROM PCSSYSTEM");
      }
      catch (SQLException e)
      {
        // A missing system table means no schema exists yet
        if (vendor.getErrorCode(5, e) == 2)
        {
          latestVersion = getDefinition().getVersion();
          return;
        }
        throw e;
      }
      // A PCSSYSTEM table with no rows is treated as corruption rather than as a missing schema.
      if (!resultSet.next())
      {
        throw new DataDatabaseException("The PCSSYSTEM table is empty");
      }
      int index = 1;
      currentVersion = resultSet.getInt(index++);
      createdVersion = resultSet.getInt(index++);
      // Fields are read by position in the order of the SELECT list above, so the query and these
      // reads must change together.
      createdDate = Fields.decodeDate(resultSet, index++);
      updatedDate = Fields.decodeDate(resultSet, index++);
      // Private database only if the vendor supports it
      privateDatabase = Fields.decodeBoolean(resultSet, index++) && vendor.supportsPrivateDatabases();
      // Free the first result set
      resultSet.close();
      // Get the prior version
      if (currentVersion >= 62)
      {
        // The PRIORVERSION column is queried only for schemas at version 62 or later.
        resultSet = statement.executeQuery("SELECT PRIORVERSION FROM PCSSYSTEM");
        resultSet.next();
        priorVersion = resultSet.getInt(1);
      }
      // Check that the unique indexes of PCSDIRECTORY exist
      DatabaseMetaData databaseMetaData = schemaConnection.getMetaData();
      String pattern = vendor.normalizeMetaDataPattern("PCSDIRECTORY");
      // The fourth argument asks only for unique indexes; if PCSDIRECTORY has none, the schema is
      // reported as missing indexes.
      resultSet = databaseMetaData.getIndexInfo(null, null, pattern, true, false);
      if (!resultSet.next())
      {
        throw new DataDatabaseException((String) null, "DataDatabaseMissingIndexes", null);
      }
      resultSet.close();
      // Get the latest version
      latestVersion = getDefinition().getVersion();
      // Check if the database can be upgraded
      if ((currentVersion < 54) || (currentVersion > latestVersion))
      {
        throw new DataDatabaseException(new StringBuffer().append("SCHEMAVERSION=").append(currentVersion).append(" - ").append("this release only supports versions between ").append(
           54).append(" and ").append(latestVersion).toString());
      }
      // All done
      resultSet.close();
      // The commit and close(false) run only on success; the finally block's close() runs on every
      // path, including the early returns above.
      schemaConnection.commit();
      schemaConnection.close(false);
    }
    catch (SQLException e)
    {
      // SQL errors are wrapped with the database suffix; DataExceptions thrown above pass through
      // unchanged.
      throw new DataDatabaseException(new StringBuffer().append("Unable to get the current status").append(forDatabaseName).toString(), e);
    }
    finally
    {
      schemaConnection.close();
    }
  }

  /**
   * The database is created before the tables because the tables live in it. If table creation
   * fails, deleteSchema tries to remove the partial result. A failure of that clean-up is only
   * logged, so the caller always sees the first error.
   */
  protected void createSchema() throws DataException
  {
    // Create the database first when it is private
    if (privateDatabase)
    {
      try
      {
        // Called before each create step.
        ConnectionContext.flush();
        createDatabase();
      }
      catch (Exception e)
      {
        // DataExceptions are rethrown as they are; any other exception is wrapped with the
        // database name.
        if (e instanceof DataException)
        {
          throw (DataException) e;
        }
        throw new DataDatabaseException(new StringBuffer().append("Unable to create ").append(this.databaseName).toString(), e);
      }
    }
    // Create the tables
    try
    {
      ConnectionContext.flush();
      createTables();
    }
    catch (Exception e)
    {
      try
      {
        log.info("Error encountered. Attempting clean up...");
        deleteSchema();
        log.info("Clean up successful.");
      }
      catch (Exception e2)
      {
        log.error("Clean up failed.", e2);
      }
      if (e instanceof DataException)
      {
        throw (DataException) e;
      }
      throw new DataDatabaseException(new StringBuffer().append("Unable to create schema").append(forDatabaseName).toString(), e);
    }
  }

  /**
   * Failures are not cleaned up here, unlike createSchema, so a failed upgrade leaves whatever
   * changes were already made.
   */
  protected void updateSchema() throws DataException
  {
    try
    {
      ConnectionContext.flush();
      updateTables();
    }
    catch (Exception e)
    {
      if (e instanceof DataException)
      {
        throw (DataException) e;
      }
      throw new DataDatabaseException(new StringBuffer().append("Unable to update schema").append(forDatabaseName).toString(), e);
    }
  }

  /**
   * A private database is dropped as a whole; otherwise each table is dropped one by one. File
   * storage is cleared after the database step in both cases.
   */
  protected void deleteSchema() throws DataException
  {
    try
    {

      try
      {
        // A first Files.getInstance() whose failure is only logged, so that a problem there does
        // not stop the database from being deleted.
        Files.getInstance();
      }
      catch (DataException eNotRdbms)
      {
        // Log the failure and continue deleting
        log.error("", eNotRdbms);
      }

      ConnectionContext.flush();
      if (privateDatabase)
      {
        deleteDatabase();
      }
      else
      {
        deleteTables();
      }

      Files.getInstance().deleteSchema();
    }
    catch (Exception e)
    {
      if (e instanceof DataException)
      {
        throw (DataException) e;
      }
      throw new DataDatabaseException(new StringBuffer().append("Unable to delete schema").append(forDatabaseName).toString(), e);
    }
  }

  protected abstract void createDatabase() throws Exception;

  protected abstract void deleteDatabase() throws Exception;

  /**
   * Order matters: tables exist before their data is inserted, then the definition's statements
   * run, then the removes marked for creation. The connection runs in autocommit, with a final
   * commit and close(false) on success. A failing close in the finally block is swallowed so that
   * it cannot hide the real error.
   */
  protected void createTables() throws Exception
  {
    schemaConnection = new RdbmsConnection();
    schemaConnection.setAutocommit(true);
    try
    {
      Statement statement = schemaConnection.open();
      for (Iterator tableIterator = getBaseTables().iterator(); tableIterator.hasNext();)
      {
        Table table = (Table) tableIterator.next();
        table.create(statement);
      }
      createData(statement);
      executeCreateStatements(statement);

      executeCreateRemoves(statement);

      schemaConnection.commit();
      schemaConnection.close(false);
    }
    finally
    {
      try
      {
        schemaConnection.close();
      }
      catch (Exception x)
      {
      }
      schemaConnection = null;
    }
  }

  /**
   * Each table upgrades itself through the connection instead of the statement, then TableItems is
   * upgraded. Data, statements and removes then run, each filtered by versions newer than
   * currentVersion.
   */
  protected void updateTables() throws Exception
  {
    schemaConnection = new RdbmsConnection();
    schemaConnection.setAutocommit(true);
    try
    {
      Statement statement = schemaConnection.open();
      for (Iterator tableIterator = getBaseTables().iterator(); tableIterator.hasNext();)
      {
        Table table = (Table) tableIterator.next();
        table.update(schemaConnection);
      }
      getTableItems().update(statement);
      updateData(statement);
      executeUpdateStatements(statement);

      executeUpdateRemoves(statement);
      schemaConnection.commit();
      schemaConnection.close(false);
    }
    finally
    {
      try
      {
        schemaConnection.close();
      }
      catch (Exception x)
      {
      }
      schemaConnection = null;
    }
  }

  /**
   * TableItems is dropped before the base tables. Tables that the definition removes at versions
   * above currentVersion are then dropped too, because this schema can still hold them; for
   * example, with currentVersion 60, a table removed at version 65 is dropped here.
   */
  protected void deleteTables() throws Exception
  {
    schemaConnection = new RdbmsConnection();
    schemaConnection.setAutocommit(true);
    try
    {
      Statement statement = schemaConnection.open();
      getTableItems().delete(statement);
      for (Iterator tableIterator = getBaseTables().iterator(); tableIterator.hasNext();)
      {
        Table table = (Table) tableIterator.next();
        table.delete(statement);
      }

      // Drop removed tables newer than the current version
      for (Iterator removeIterator = getDefinition().getRemoves().getTables().iterator(); removeIterator.hasNext();)
      {
        Definitions.Removes.Table table = (Definitions.Removes.Table) removeIterator.next();
        if (table.getVersion() > currentVersion)
        {
          executeRemove(statement, table);
        }
      }

      schemaConnection.commit();
      schemaConnection.close(false);
    }
    finally
    {
      try
      {
        schemaConnection.close();
      }
      catch (Exception x)
      {
      }
      schemaConnection = null;
    }
  }

  /**
   * Commits before and after the DROP, so a failed DROP cannot take earlier or later work down
   * with it. An error that the vendor maps to 2 is ignored silently; other errors print a message
   * but are not thrown. Needs schemaConnection to be set.
   */
  void deleteTable(Statement statement, String tableName) throws SQLException
  {

    println(new StringBuffer().append("  Deleting ").append(tableName).append("...").toString());
    schemaConnection.commit();
    try
    {
      statement.executeUpdate(new StringBuffer().append("DROP TABLE ").append(tableName).toString());
    }
    catch (SQLException e)
    {
      if (vendor.getErrorCode(3, e) == 2)
      {
      }
      else
      {
        println(new StringBuffer().append("    Unable to delete ").append(tableName).toString());
      }
    }
    schemaConnection.commit();
  }

  /**
   * Each table definition gets its own subclass, found by reflection from its name; when no such
   * class exists, a plain Table is used. The list follows the definition's order, which is also
   * the order of creation, update and deletion.
   */
  protected List getBaseTables() throws Exception
  {
    List tables = new ArrayList(getDefinition().getTables().size());
    for (Iterator tableDefinitionIterator = getDefinition().getTables().iterator(); tableDefinitionIterator.hasNext();)
    {
      Definitions.Table tableDefinition = (Definitions.Table) tableDefinitionIterator.next();
      // Get the class name
      String className = getTableClassName(tableDefinition.getName());
      // Get the table
      Table table = null;
      try
      {
        // The class must have a no-argument constructor; other reflection failures, such as a
        // class that is not a Table, reach the caller.
        table = (Table) Class.forName(className).newInstance();
      }
      catch (ClassNotFoundException x)
      {
        table = new Table();
      }
      table.initialize(this, tableDefinition);
      tables.add(table);
    }
    return tables;
  }

  /**
   * Assumes every table name starts with PCS and has at least one more character; e.g.
   * PCSDIRECTORY maps to com.lansadex.content.rdbms.schema.TableDirectory.
   */
  protected String getTableClassName(String tableName) throws Exception
  {
    // Strip off the initial PCS prefix
    String className = tableName.substring("PCS".length());
    // Capitalize the name
    className = new StringBuffer().append(Character.toUpperCase(className.charAt(0))).append(className.substring(1).toLowerCase()).toString();
    // Prepend the package name
    className = new StringBuffer().append("com.lansadex.content.rdbms.schema.Table").append(className).toString();
    // Every character after the first is lower-cased, so PCSFILEDATA gives TableFiledata and not
    // TableFileData.
    return className;
  }

  /**
   * A new TableItems is built on each call and initialized with no table definition.
   */
  protected TableItems getTableItems() throws Exception
  {
    TableItems tableItems = new TableItems();
    tableItems.initialize(this, null);
    return tableItems;
  }

  /**
   * On creation every record and update marked onCreate runs, with no version check, because a new
   * schema starts empty.
   */
  protected void createData(Statement statement) throws Exception
  {
    // Insert ON CREATE records
    for (Iterator recordIterator = getDefinition().getRecords().iterator(); recordIterator.hasNext();)
    {
      Definitions.Record record = (Definitions.Record) recordIterator.next();
      if (record.onCreate())
      {
        this.insertRecord(statement, record);
      }
    }
    // Update ON CREATE records
    for (Iterator updateIterator = getDefinition().getUpdates().iterator(); updateIterator.hasNext();)
    {
      Definitions.Update update = (Definitions.Update) updateIterator.next();
      if (update.onCreate())
      {
        this.updateRecords(statement, update);
      }
    }
  }

  /**
   * A record is inserted only when its version is newer than currentVersion. An update also runs
   * when its version equals its table's version. For example, with currentVersion 60: an update at
   * 58 on a table of version 58 runs; an update at 59 on that table does not; an update at 70
   * runs.
   */
  protected void updateData(Statement statement) throws Exception
  {
    // Insert ON UPDATE records
    for (Iterator recordIterator = getDefinition().getRecords().iterator(); recordIterator.hasNext();)
    {
      Definitions.Record record = (Definitions.Record) recordIterator.next();
      if (record.onUpdate() && (record.getVersion() > currentVersion))
      {
        this.insertRecord(statement, record);
      }
    }
    // Update ON UPDATE records
    for (Iterator updateIterator = getDefinition().getUpdates().iterator(); updateIterator.hasNext();)
    {
      Definitions.Update update = (Definitions.Update) updateIterator.next();

      int tableVersion = update.getTable().getVersion();
      int updateVersion = update.getVersion();
      boolean alwaysUpdate = updateVersion == tableVersion; // updates of tables occurring at the same time the
      // table is created
      boolean newUpdate = updateVersion > currentVersion; // updates of tables after the table exists

      if (update.onUpdate() && (alwaysUpdate || newUpdate))
      {
        this.updateRecords(statement, update);
      }
    }
  }

  /**
   * Joins column names and encoded values with ", " in the same loop, so the two lists always
   * match position by position. For example, columns A and B with values 1 and 'x' give "INSERT
   * INTO T (A, B) VALUES (1, 'x')"; the literal text comes from value.encode().
   */
  protected void insertRecord(Statement statement, Definitions.Record record) throws Exception
  {
    String table = record.getTable().getName();
    // Log the message
    println(record, new StringBuffer().append("Updating ").append(table).toString());
    // Build the INSERT statement
    String names = "";
    String values = "";
    for (Iterator valueIterator = record.getValues().iterator(); valueIterator.hasNext();)
    {
      Definitions.Record.Value value = (Definitions.Record.Value) valueIterator.next();
      if (names.length() > 0)
      {
        names = new StringBuffer().append(names).append(", ").toString();
        values = new StringBuffer().append(values).append(", ").toString();
      }
      names = new StringBuffer().append(names).append(value.getColumn().getName()).toString();
      values = new StringBuffer().append(values).append(value.encode()).toString();
    }
    // Execute the statement
    statement.executeUpdate(new StringBuffer().append("INSERT INTO ").append(table).append(" (").append(names).append(") VALUES (").append(values).append(")").toString());
  }

  /**
   * Builds "COL = value" pairs joined by ", ". With no WHERE clause in the definition, every row
   * of the table is updated.
   */
  protected void updateRecords(Statement statement, Definitions.Update update) throws Exception
  {
    String table = update.getTable().getName();
    // Log the message
    println(update, new StringBuffer().append("Updating ").append(table).toString());
    // Build the UPDATE statement
    String assignments = "";
    for (Iterator valueIterator = update.getValues().iterator(); valueIterator.hasNext();)
    {
      Definitions.Record.Value value = (Definitions.Record.Value) valueIterator.next();
      if (assignments.length() > 0)
      {
        assignments = new StringBuffer().append(assignments).append(", ").toString();
      }
      assignments = new StringBuffer().append(assignments).append(value.getColumn().getName()).append(" = ").append(
         value.encode()).toString();
    }
    String where = "";
    if (update.getWhere() != null)
    {
      where = new StringBuffer().append(" WHERE ").append(update.getWhere()).toString();
    }
    // Execute the statement
    statement.executeUpdate(new StringBuffer().append("UPDATE ").append(table).append(" SET ").append(assignments).append(where).toString());
  }

  /**
   * Runs on creation every statement marked onCreate, in definition order, with no version check.
   */
  protected void executeCreateStatements(Statement statement) throws Exception
  {
    for (Iterator statementIterator = getDefinition().getStatements().iterator(); statementIterator.hasNext();)
    {
      Definitions.Statement statement_ = (Definitions.Statement) statementIterator.next();
      if (statement_.onCreate())
      {
        this.executeStatement(statement, statement_);
      }
    }
  }

  /**
   * A statement with no version runs on every update, whatever the current version. A versioned
   * one runs only when it is newer than currentVersion.
   */
  protected void executeUpdateStatements(Statement statement) throws Exception
  {
    for (Iterator statementIterator = getDefinition().getStatements().iterator(); statementIterator.hasNext();)
    {
      Definitions.Statement statement_ = (Definitions.Statement) statementIterator.next();
      boolean noVersion = !statement_.hasVersion();
      boolean newVersion = statement_.getVersion() > currentVersion;
      if (statement_.onUpdate() && (noVersion || newVersion))
      {
        this.executeStatement(statement, statement_);
      }
    }
  }

  /**
   * With a null default message, a statement that has no message of its own is run without
   * printing anything.
   */
  protected void executeStatement(Statement statement, Definitions.Statement statement_) throws Exception
  {
    this.println(statement_, null);
    statement.execute(statement_.getBody());
  }

  /**
   * Uses the combined order from getAllRemoves: tables first, then indexes, then columns.
   */
  protected void executeCreateRemoves(Statement statement) throws Exception
  {
    for (Iterator removeIterator = getAllRemoves().iterator(); removeIterator.hasNext();)
    {
      Definitions.Removes.RemoveElement remove = (Definitions.Removes.RemoveElement) removeIterator.next();
      if (remove.onCreate())
      {
        this.executeRemove(statement, remove);
      }
    }
  }

  /**
   * Same version rule as executeUpdateStatements: an unversioned remove runs on every update, a
   * versioned one only when newer than currentVersion.
   */
  protected void executeUpdateRemoves(Statement statement) throws Exception
  {
    for (Iterator removeIterator = getAllRemoves().iterator(); removeIterator.hasNext();)
    {
      Definitions.Removes.RemoveElement remove = (Definitions.Removes.RemoveElement) removeIterator.next();
      boolean noVersion = !remove.hasVersion();
      boolean newVersion = remove.getVersion() > currentVersion;
      if (remove.onUpdate() && (noVersion || newVersion))
      {
        this.executeRemove(statement, remove);
      }
    }
  }

  /**
   * For table-scoped elements the owning table is prefixed to the logged name, for example
   * "PCSX.IDX1". The SQL itself uses the bare name together with the table. A guarded element is
   * committed before and after its statement, and its failure is only printed, so the update goes
   * on. An unguarded failure, including the unknown-subclass case, is rethrown. Uses
   * schemaConnection, so it must run inside a create, update or delete pass.
   */
  protected void executeRemove(Statement statement, Definitions.Removes.RemoveElement remove) throws Exception
  {
    String table = null;
    if (remove instanceof Definitions.Removes.TableElement)
    {
      table = ((Definitions.Removes.TableElement) remove).getTable();
    }
    String name = remove.getName();
    String declaration = remove.getName();
    if (table != null)
    {
      declaration = new StringBuffer().append(table).append(".").append(declaration).toString();
    }

    // Log the message
    println(new StringBuffer().append("  Deleting ").append(declaration).append("...").toString());
    if (remove.isGuarded())
    {
      schemaConnection.commit();
    }
    // Execute the statement
    try
    {
      if (remove instanceof Definitions.Removes.Table)
      {
        statement.executeUpdate(new StringBuffer().append("DROP TABLE ").append(name).toString());
      }
      else if (remove instanceof Definitions.Removes.Index)
      {
        // Index drop syntax depends on the vendor, so it is left to the subclass, which gets both
        // table and index names.
        dropIndex(statement, table, name);
      }
      else if (remove instanceof Definitions.Removes.Column)
      {
        statement.executeUpdate(new StringBuffer().append("ALTER TABLE ").append(table).append(" DROP COLUMN ").append(name).toString());
      }
      else
      {
        throw new Exception("Unknown Definitions.Removes.RemoveElement subclass");
      }
    }
    catch (Exception e)
    {
      // only handle guarded elements
      if (!remove.isGuarded())
      {
        throw e;
      }
      // Print the error without stopping
      println(new StringBuffer().append("    ").append(e).toString());
    }
    if (remove.isGuarded())
    {
      schemaConnection.commit();
    }
  }

  /**
   * Drops the index with the vendor's own syntax; subclasses implement it.
   */
  public abstract void dropIndex(Statement statement, String tableName, String indexName) throws SQLException;

  /**
   * Concatenation fixes the order in which removes run: tables, then indexes, then columns.
   */
  protected List getAllRemoves() throws Exception
  {
    Definitions.Removes removes = getDefinition().getRemoves();
    List all = new ArrayList(removes.getTables());
    all.addAll(removes.getIndexes());
    all.addAll(removes.getColumns());
    return all;
  }

  /**
   * The element's own message wins over the default. A null or empty result prints nothing;
   * anything else is printed indented and followed by "...".
   */
  protected void println(Definitions.ExecutableElement element, String defaultMessage)
  {
    String message = element.getMessage();
    if (message == null)
    {
      message = defaultMessage;
    }
    if (message != null && message.length() > 0)
    {
      println(new StringBuffer().append("  ").append(message).append("...").toString());
    }
  }

  /**
   * Cached until the next initializeStatus; this schema is passed in as the dynamic source the
   * definition reads from.
   */
  public Definition getDefinition() throws DataException
  {
    if (definition == null)
    {
      definition = new Definition(this);
    }
    return definition;
  }

  public Date getNow()
  {
    return now;
  }

  public boolean isPrivateDatabase()
  {
    return privateDatabase;
  }

  /**
   * Goes to the log at info level and only when verbose is on.
   */
  void println(Object o)
  {
    if (verbose)
    {
      log.info(o);
    }
  }

  static
  {
    log = LogFactory.getLog(Schema.class);
  }
}
