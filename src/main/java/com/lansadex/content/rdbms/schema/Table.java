/*
 * Builds, drops and migrates the database table described by one Definitions.Table, together with
 * an optional archive copy whose table, key and index names come from Tables.archivedName.
 * initialize must run first, since every other method reads the schema, definition and vendor it
 * stores. create issues CREATE TABLE and CREATE INDEX for each copy. update compares each
 * element's version with the schema's currentVersion and walks every later version up to
 * latestVersion. For each version it adds columns, alters columns, runs column statements, adds
 * primary keys and indexes, then calls an optional public updateToVersion<N>(Statement) method
 * found by reflection. Column types, alter clauses and drop statements come from the Vendor, and
 * progress lines go through the schema's println.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.content.rdbms.impl.Vendor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses can supply reflective hooks: public updateToVersion<N>(Statement) methods run during
 * update, and public initializer methods taking an InitializerContext fill newly added columns.
 */
class Table
{
  /**
   * Owning schema, whose currentVersion and latestVersion drive every isNew and update decision;
   * null until initialize runs.
   */
  protected Schema      schema  = null;
  /**
   * Copied from the schema in initialize; supplies field types, alter-column clauses and drop
   * statements.
   */
  protected Vendor      vendor  = null;
  protected Definitions.Table 
                        tableDef = null;

  static protected final boolean NULL = true;

  /**
   * Selector passed as type throughout: ACTIVE uses the definition's own names and versions,
   * ARCHIVED uses Tables.archivedName and the archived version getters.
   */
  static protected final int ACTIVE   = 0;
  static protected final int ARCHIVED = 1;

  private static final Log LOG = LogFactory.getLog(Table.class);

  /**
   * Must be called before any other method; the vendor is taken from the schema rather than passed
   * separately.
   */
  void initialize(final Schema schema, final Definitions.Table tableDef) throws Exception
  {
    this.schema   = schema;
    this.tableDef = tableDef;
    this.vendor   = schema.vendor;
  }

  /**
   * Always creates the active table, and the archive copy only when the definition is archived;
   * each createTable also creates the matching indexes.
   */
  void create(final Statement statement) throws Exception
  {
    createTable(statement, ACTIVE);

    if (this.tableDef.isArchived())
      createTable(statement, ARCHIVED);
  }

  /**
   * Brings an existing table up to schema.latestVersion. A copy whose version is newer than
   * currentVersion is created whole first; every version after the later of the table version and
   * currentVersion is then applied in order through updateVersion.
   */
  void update(final RdbmsConnection schemaConnection) throws Exception
  {
    final Statement statement = schemaConnection.getStatement();

    // isNew is given the table's own version, so this holds only when the table is active, its
    // version is beyond currentVersion, and currentVersion is not 0.
    if   (this.isNew(this.tableDef, ACTIVE, this.tableDef.getVersion()))
          this.createTable(statement, ACTIVE);

    // Checked separately because the archive copy has its own version and can appear in a later
    // version than the active table.
    if   (this.isNew(this.tableDef, ARCHIVED, this.tableDef.getArchivedVersion()))
          this.createTable(statement, ARCHIVED);

    // Apply iterative updates ...

    final UpdateContext context = new UpdateContext(schemaConnection);

    // Starting at the larger value skips the version the table was created in; for example table
    // version 10, currentVersion 12 and latestVersion 15 run updateVersion for 13, 14 and 15 only,
    // because the loop increments before comparing.
    context.version = Math.max(this.tableDef.getVersion(), this.schema.currentVersion);

    while (++context.version <= this.schema.latestVersion)
      this.updateVersion(context);

    // The re-alter pass below runs only when currentVersion is below 75 and the table's version is
    // exactly 54; otherwise update ends here.
    if  (this.schema.currentVersion >= 75 || this.tableDef.getVersion() != 54)
         return;

    // Re-alter columns of type 2 or 3 that are CANONICALNAME or date from version 54 or earlier ...

    final Iterator defs = this.tableDef.getColumns().iterator();

    while (defs.hasNext())
      {
      final Definitions.Table.Column columnDef = (Definitions.Table.Column) defs.next();

      // A column named CANONICALNAME, in any case, is always considered; any other column is
      // skipped unless both its version and its altered version are 54 or lower.
      if   (!"CANONICALNAME".equalsIgnoreCase(columnDef.getName()) &&
            (columnDef.getVersion() > 54 || columnDef.getAlteredVersion() > 54))
          continue;

      // Only column type codes 2 and 3 are re-altered; other types fall out of the switch with
      // nothing done.
      switch (columnDef.getType())
    {
    case 2:
          case 3:

        // Alter them in the active table and the archive table.

        final String activeTable = columnDef.getTable().getName();
            final String archiveTable = Tables.archivedName(activeTable);
            final String name = columnDef.getName();

            // The clause carries only the name and the vendor field type, with no default and no
            // null specification.
            final String column = name + " " +
          this.vendor.getFieldType(columnDef.getType(),
                                                                         columnDef.getLength(),
                                                                         columnDef.isNational(),
                                                                         columnDef.isVariable());
      
            final String clause = this.vendor.getAlterColumnClause(column);

          // The alter runs for each copy the column belongs to, decided by the column's own active
          // and archived flags.
          if   (columnDef.isActive())
          {
          this.println("    Altering " + activeTable + "." + name + "...");
          statement.executeUpdate
          ("ALTER TABLE " + activeTable + " " + clause);
          }

        if (columnDef.isArchived())
        {
        this.println("    Altering " + archiveTable + "." + name + "...");
        statement.executeUpdate
        ("ALTER TABLE " + archiveTable + " " + clause);
        }
      }
      }
  }

  /**
   * Drops the active table and, when the definition is archived, the archive copy by its archived
   * name, both through the schema's deleteTable.
   */
  void delete(final Statement statement) throws Exception
  {
    this.schema.deleteTable(statement, this.tableDef.getName());

    if (this.tableDef.isArchived())
        this.schema.deleteTable(statement, Tables.archivedName(this.tableDef.getName()));
  }

  /**
   * Creates one copy (ACTIVE or ARCHIVED) with its columns, primary key constraint and indexes.
   * isRecreate is asked with the copy's own version, so a recreate happens only when the copy is
   * new in that version and marked for recreation; the old table is then dropped first, with drop
   * failures only logged.
   */
  protected void createTable(final Statement statement, final int type) throws Exception
  {
  final String  name     = this.getName(this.tableDef, type);
  final boolean recreate = this.isRecreate(this.tableDef, type, this.getVersion(this.tableDef, type));

  if   (recreate)
      this.println("  Recreating " + name + "...");
  else
  this.println("  Creating " + name + "...");

  // Create the table columns ...

  if (recreate) 
      this.purgeTable(statement, type);

  // Comma-joined definitions of the columns belonging to this copy; for example two columns give
  // "A T NULL, B T NOT NULL".
  String columns = "";

  for (Iterator i = this.tableDef.getColumns().iterator(); i.hasNext(); )
    {
    final Definitions.Table.Column columnDef = (Definitions.Table.Column) i.next();

    if   (this.isType(columnDef, type))
          columns += ((columns.length() > 0 ? ", " : "") + this.getColumnDefinition(columnDef));
    }

  String constraint = "";

  // Get the primary key columns ...

  final Definitions.PrimaryKey primaryKeyDef = this.tableDef.getPrimaryKey();

  // The primary key constraint is added inline only when the key belongs to this copy; without it
  // the column list ends without a trailing comma.
  if   (primaryKeyDef != null && this.isType(primaryKeyDef, type))
        constraint = this.getPrimaryKeyDefinition(primaryKeyDef, type);

  // Append a comma between the table columns and primary key ...

  if (constraint.length() > 0)
      columns += ", ";

  // Build the create table statement ...

  statement.executeUpdate("CREATE TABLE " + name + " (" + columns + constraint + ")");

  // Create the table indexes ...

  for (Iterator i = this.tableDef.getIndexes().iterator(); i.hasNext(); )
    {
    final Definitions.Index indexDef = (Definitions.Index) i.next();

    // Indexes are created after CREATE TABLE because they refer to the table; each index is
    // filtered by this copy.
    if   (this.isType(indexDef, type))
          this.createIndex(statement, indexDef, type); 
    }
  }

  /**
   * Builds "CONSTRAINT <name> PRIMARY KEY (<cols>)", using the archived key name for ARCHIVED and
   * only the key columns that belong to this copy. Shared by createTable, inline, and
   * addPrimaryKey, through ALTER TABLE ... ADD.
   */
  protected String getPrimaryKeyDefinition(final Definitions.PrimaryKey primaryKeyDef,
                                           final int type)
  {
  final String name = this.getName(primaryKeyDef, type);

  String columns = "";

  for (Iterator i = primaryKeyDef.getColumns().iterator(); i.hasNext(); )
    {
    final Definitions.PrimaryKey.Column columnDef = (Definitions.PrimaryKey.Column) i.next(); 

    if (this.isType(columnDef, type))
        columns += ((columns.length() > 0 ? ", " : "") + columnDef.getName());
    }

  return( "CONSTRAINT " + name + " PRIMARY KEY (" + columns + ")" );
  }

  /**
   * Issues CREATE [UNIQUE] INDEX on the copy's table name, with the index name and column list
   * chosen for that copy, for example "CREATE UNIQUE INDEX I ON T (A, B)". Used both at table
   * creation and when an index is added in a later version.
   */
  protected void createIndex(final Statement statement, final Definitions.Index indexDef, final int type) throws Exception
  {
  // Get the table name used ...

  final String tableName = this.getName(indexDef.getTable(), type);

  // Build the column list ...

  String columns = "";

  for (Iterator i = indexDef.getColumns().iterator(); i.hasNext(); )
    {
    final Definitions.Index.Column columnDef = (Definitions.Index.Column) i.next(); 

    if   (this.isType(columnDef, type))
          columns += ((columns.length() > 0 ? ", " : "") + columnDef.getName());
    }

  // Get the index name used ...

  final String indexName = this.getName(indexDef, type);

  // Is this a unique index ? ...

  final String indexType = indexDef.isUnique() ? "UNIQUE INDEX" : "INDEX";

  // Build and execute the create index statement ...

  statement.executeUpdate("CREATE " + indexType + " " + indexName + " ON " + tableName + " (" + columns + ")");
  }

  /**
   * Applies one schema version to an existing table. New columns come before altered columns,
   * column statements, primary keys and indexes, so a key or index added in the same version can
   * refer to a column added in it; the optional updateToVersion method runs last. Each step that
   * has work first calls context.updating so the table header is printed once.
   */
  protected void updateVersion(final UpdateContext context) throws Exception
  {
  // Process new columns added in this version (active/archive) ...

  List list = this.getNewColumns(context.version);

  if (list != null && list.size() > 0)
  {
  context.updating();
  this.addNewColumns(context.schemaConnection, context.version, list);
  }

  // Process columns altered in this version ...

  list = this.getAlteredColumns(context.version);

  if (list != null && list.size() > 0)
  {
  context.updating();
  this.alterColumns(context.schemaConnection.getStatement(), context.version, list); 
  }

  // Process column statements to be executed on version update ...

  list = this.getColumnStatements(context.version);

  if (list != null && list.size() > 0)
  {
  context.updating();
  this.executeColumnStatements(context.schemaConnection.getStatement(), context.version, list);
  }

  // Process primary keys added to existing tables ...

  final Definitions.PrimaryKey primaryKeyDef = this.getNewPrimaryKey(context.version);

  if (primaryKeyDef != null)
  {
  context.updating();
  this.addNewPrimaryKey(context.schemaConnection.getStatement(), context.version, primaryKeyDef);
  }

  // Process indexes added to existing tables ...

  list = this.getNewIndexes(context.version);

  if (list != null && list.size() > 0)
  {
  context.updating();
  this.addNewIndexes(context.schemaConnection.getStatement(), context.version, list);
  }

  // Invoke updateToVersion<version>(Statement statement) method on table (if it exists) ...

  try
  {
  // The hook name has the version number appended, for example updateToVersion13 for version 13.
  final String methodName = "updateToVersion" + context.version;
  final Class[] argTypes = new Class[] { Statement.class }; 

  // getMethod finds only public methods, declared here or inherited; a missing method raises
  // NoSuchMethodException, which is taken to mean no extra work for this version.
  final Method method = this.getClass().getMethod(methodName, argTypes);

  context.updating();
  this.invokeUpdateMethod(context.schemaConnection.getStatement(), context.version, method);
  }

  catch (NoSuchMethodException x)
  {
  // Eat NoSuchMethodException - simply means no update logic for this version of the table ...
  }

  catch (InvocationTargetException e)
  {
  // Propagate the original exception thrown (if any) ...

  if (e.getTargetException() instanceof Exception)
              throw (Exception) e.getTargetException();

  // A thrown Error or other non-Exception throwable is wrapped, keeping only its message.
  throw new DataDatabaseException(e.getTargetException().getMessage());
  }
  }

  /**
   * Decides whether an element (the table itself, a column, key or index) is to be added in the
   * given version for one copy. It is never new when currentVersion is 0. For example with
   * currentVersion 12, a table at version 5 and a column at version 14, the column is new for
   * version 14 only.
   */
  protected boolean isNew(final Definitions.TableElement te, final int type, final int version)
  {
  if   (this.schema.currentVersion == 0)
        return(false);

  // When te is the table definition itself (its getTable() returns the same object), it can be new
  // only if its version for this copy is past currentVersion.
  if   (te == te.getTable() && this.getVersion(this.tableDef, type) <= this.schema.currentVersion)
        return(false);

  // For a column, key or index, nothing is new while the table copy itself is newer than
  // currentVersion, because createTable builds that copy with all its elements.
  if   (te != te.getTable() && this.getVersion(this.tableDef, type) > this.schema.currentVersion)
        return(false);

  return( this.isType(te, type) && this.getVersion(te, type) == version );
  }

  /**
   * Only new elements can be recreated. The active copy follows te.isRecreate(); the archive copy
   * is recreated when marked recreate-archive, or when marked recreate and its archived version
   * equals its active version.
   */
  protected boolean isRecreate(final Definitions.TableElement te, final int type, final int version)
  {
  if (!this.isNew(te, type, version))
       return(false);

  if (type == ACTIVE)
      return(te.isRecreate());

  if (te.isRecreateArchive())
      return true;

  if (te.isRecreate() && te.getArchivedVersion() == te.getVersion())
      return true;

  return(false);
  }

  /**
   * A column is altered in a version only if the table copy already existed at currentVersion, the
   * column belongs to that copy, and its altered version for that copy equals the version. Unlike
   * isNew there is no check for currentVersion 0.
   */
  protected boolean isAltered(final Definitions.Table.Column te, final int type, final int version)
  {
  return( this.getVersion(this.tableDef, type) <= this.schema.currentVersion &&
          this.isType(te, type) && this.getAlteredVersion(te, type) == version );
  }

  /**
   * Returns each column that is new in this version for either copy, once, in definition order;
   * addNewColumn then decides per copy again.
   */
  protected List getNewColumns(final int version) throws Exception
  {
  // Fetch the active and archived columns added in the given version (if any) ...

  final List columnDefs = new ArrayList();

  for (Iterator defs = this.tableDef.getColumns().iterator(); defs.hasNext(); )
    {
    final Definitions.Table.Column columnDef = (Definitions.Table.Column) defs.next();

    if   (this.isNew(columnDef, ACTIVE, version) ||
          this.isNew(columnDef, ARCHIVED, version))
          columnDefs.add(columnDef);
    }

  return(columnDefs);
  }

  protected void addNewColumns(final RdbmsConnection schemaConnection, final int version, final List columnDefs)
  throws Exception
  {
  // Add the new columns (one at a time) ...

  for (Iterator defs = columnDefs.iterator(); defs.hasNext(); )
  this.addNewColumn(schemaConnection, version, (Definitions.Table.Column) defs.next());
  }

  /**
   * Adds the column to each copy for which it is new; a column that belongs to only one copy, or
   * whose copies arrived in different versions, is added to just one table here.
   */
  protected void addNewColumn(final RdbmsConnection schemaConnection, 
                              final int version,
                              final Definitions.Table.Column columnDef) throws Exception
  {
  if (this.isNew(columnDef, ACTIVE, version))
      this.addNewColumn(schemaConnection, columnDef, ACTIVE, version);

  if (this.isNew(columnDef, ARCHIVED, version))
      this.addNewColumn(schemaConnection, columnDef, ARCHIVED, version);
  }

  protected void addNewColumn(final RdbmsConnection schemaConnection,
                              final Definitions.Table.Column columnDef,
                              final int type,
                              final int version) throws Exception
  {
  final Statement  statement   = schemaConnection.getStatement();
  // The archived name is derived from the column's own table rather than through getName.
  final String     tableName   = ((type == ARCHIVED) ? Tables.archivedName(columnDef.getTable().getName()) : columnDef.getTable().getName());
  final String     columnName  = columnDef.getName(); 
  final boolean    allowNulls  = columnDef.allowsNulls(); 
  final String     initializer = columnDef.getInitializer();
  final String     name        = tableName + "." + columnName;

  // Add the new column ...

  if (this.isRecreate(columnDef, type, version))
      {
      this.println("    Recreating " + name + "...");
      // Drops the existing column first; a failed drop is only logged, so the ADD below still
      // runs.
      this.purgeColumn(statement, columnDef, type); 
      }

  else this.println("    Adding " + name + "...");

  // Execute the alter table statement ...

  final String column = this.getColumnDefinition(columnDef, initializer != null);

  // With an initializer the column is added allowing NULL, so existing rows can take the column
  // before the initializer fills it; without one the full definition, including default and null
  // specification, is used.
  statement.executeUpdate("ALTER TABLE " + tableName + " ADD " + column);

  // Invoke the initializer (if any) ...

  if (initializer != null)
  {
  // The initializer runs between adding the column and tightening it to NOT NULL, so the
  // constraint is applied only after the column is filled.
  this.callInitializer(statement, initializer, type, version);

  // Modify the column to not allow nulls (if applicable) ...

  if   (!allowNulls)
      {
      // The alter definition omits the default value, and the vendor wraps it in its own
      // alter-column clause.
      final String alter = getAlterColumnDefinition(columnDef);
      final String clause = this.vendor.getAlterColumnClause(alter);

      statement.executeUpdate("ALTER TABLE " + tableName + " " + clause);
      }
  }
  }

  /**
   * Calls the public method named by the column's initializer, which must take a single
   * InitializerContext; a missing method raises NoSuchMethodException to the caller, unlike the
   * optional updateToVersion hooks.
   */
  protected void callInitializer(final Statement statement, final String initializer, final int type, final int version)
  throws Exception
  {
  // Get the method to be invoked ...

  final Method method = this.getClass().getMethod(initializer, new Class[] { InitializerContext.class });

  // Populate a context parameter to be passed in ...

  final InitializerContext context = new InitializerContext();

  // The context gives the initializer the open statement and tells it which copy (ACTIVE or
  // ARCHIVED) and version it is filling.
  context.statement = statement;
  context.type      = type;
  context.version   = version;

  // Call the method ...

  try
  { 
  method.invoke(this, new Object[] { context });
  }

  catch (InvocationTargetException e)
  {
  // Propagate the original exception thrown (if any) ...
  
  if (e.getTargetException() instanceof Exception)
              throw (Exception) e.getTargetException();

  // Errors and other non-Exception throwables are wrapped, keeping only their message.
  throw new DataDatabaseException(e.getTargetException().getMessage());
  }
  }

  /**
   * Same pattern as getNewColumns, but matched against each copy's altered version through
   * isAltered.
   */
  protected List getAlteredColumns(final int version) throws Exception
  {
  // Fetch the active and archived columns altered in the given version (if any) ...

  final List columnDefs = new ArrayList();

  for (Iterator defs = this.tableDef.getColumns().iterator(); defs.hasNext(); )
    {
    final Definitions.Table.Column columnDef = (Definitions.Table.Column) defs.next();

    if   (this.isAltered(columnDef, ACTIVE, version) ||
          this.isAltered(columnDef, ARCHIVED, version))
          columnDefs.add(columnDef);
    }

  return(columnDefs);
  }

  protected void alterColumns(final Statement statement, final int version, final List columnDefs) throws Exception
  {
  // Process the columns altered in this version ...

  for (Iterator defs = columnDefs.iterator(); defs.hasNext(); )
  this.alterColumn(statement, version, (Definitions.Table.Column) defs.next());
  }

  /**
   * Alters the column in each copy for which isAltered holds, using the alter definition without a
   * default; the private overload runs the statement and its retry.
   */
  protected void alterColumn(final Statement statement, final int version, final Definitions.Table.Column columnDef)
  throws Exception
  {
  final String activeTable  = columnDef.getTable().getName(); 

  final String archiveTable = Tables.archivedName(activeTable);
  final String columnName   = columnDef.getName(); 

  final String columnAlter  = this.getAlterColumnDefinition(columnDef);
  this.vendor.getAlterColumnClause(columnAlter);

  if   (this.isAltered(columnDef, ACTIVE, version))
      {
      this.println("    Altering " + activeTable + "." + columnName + "...");
      this.alterColumn(statement, columnAlter, activeTable);
      }

  if   (this.isAltered(columnDef, ARCHIVED, version))
      {
      this.println("    Altering " + archiveTable + "." + columnName + "...");
      this.alterColumn(statement, columnAlter, archiveTable);
      }
  }

  /**
  *  Attempts to alter a column of a table.
  *  <p>
  *  Attempt to modify the column as-is.  If that fails and the
  *   clause is a MODIFY clause, the trailing null specification
  *   is dropped and the alter is tried once more.
  */

  private void alterColumn(Statement statement, String columnDef, String tableName)
      throws SQLException {

    // The clause is built here from the column text so the retry below can rebuild it from a
    // shortened text.
    String clause = vendor.getAlterColumnClause(columnDef);
    try {
      statement.executeUpdate("ALTER TABLE " + tableName + " " + clause);
    } catch (SQLException ex) {
      // Only MODIFY clauses are retried; any other failure propagates unchanged.
      if (!clause.startsWith("MODIFY")) {
        // no need to retry, just rethrow the exception.
        throw ex;
      }
      // Strip the null specification and recreate the clause.
      if (columnDef.endsWith("NOT NULL")) {
        // Nine characters is the length of " NOT NULL", the tail COLUMN writes; for example "A T
        // NOT NULL" becomes "A T".
        columnDef = columnDef.substring(0, columnDef.length() - 9);
      } else {
        // Otherwise the tail is " NULL", five characters, so "A T NULL" becomes "A T". If the
        // second attempt also fails, its SQLException propagates.
        columnDef = columnDef.substring(0, columnDef.length() - 5);
      }
      clause = vendor.getAlterColumnClause(columnDef);
      statement.executeUpdate("ALTER TABLE " + tableName + " " + clause);
    }
  }

  /**
   * Full definition for CREATE TABLE: default included, null specification as defined.
   */
  protected String getColumnDefinition(final Definitions.Table.Column columnDef) throws Exception
  {
  return getColumnDefinition(columnDef, false, true);
  }

  /**
   * forceNulls writes NULL whatever the column allows; used when an initializer must fill the
   * column before NOT NULL is applied.
   */
  protected String getColumnDefinition(final Definitions.Table.Column columnDef,
                                       final boolean forceNulls) throws Exception
  {
  return getColumnDefinition(columnDef, forceNulls, true);
  }

  /**
  *  This method gets the definition for a column as it may be used
  *   in an "alter column" statement.  The default value is left out.
  */

  protected String getAlterColumnDefinition(final Definitions.Table.Column columnDef) throws Exception {
  return getColumnDefinition(columnDef, false, false);
  }
  
  /**
   * Gathers the column's name, type code, length, national and variable flags and passes them to
   * COLUMN. permitDefault false drops the default, which alter definitions rely on.
   */
  protected String getColumnDefinition(final Definitions.Table.Column columnDef,
                                       final boolean forceNulls,
                                       final boolean permitDefault) throws Exception
  {
  final String  name       = columnDef.getName();
  final int     type       = columnDef.getType();
  final int     length     = columnDef.getLength();
  final boolean national   = columnDef.isNational() ;
  final boolean variable   = columnDef.isVariable();
  final boolean allowNulls = forceNulls || columnDef.allowsNulls();

  String defaultValue = null;

  // The default is encoded to SQL text only when permitted and present; COLUMN later drops it if
  // it is blank.
  if   (permitDefault && columnDef.getDefaultValue() != null)
        defaultValue = columnDef.getDefaultValue().encode();

  return( this.COLUMN(name, type, length, national, defaultValue, allowNulls, variable) );
  }

  /**
   * Collects the on-update statements of all columns whose statement version matches. Nothing is
   * returned when the active table itself is new in this version, since it is created whole.
   */
  protected List getColumnStatements(final int version) throws Exception
  {
  // Fetch the column statements executed on version update ...

  final List statements = new ArrayList();

  // If the active table is new, there is nothing to execute ...

  if   (this.isNew(this.tableDef, ACTIVE, version))
        return(statements);

  // Process column statements ...

  for (Iterator columnDefs = this.tableDef.getColumns().iterator(); columnDefs.hasNext(); )
    {
    final Definitions.Table.Column columnDef = (Definitions.Table.Column) columnDefs.next();

    for (Iterator statementDefs = columnDef.getStatements().iterator(); statementDefs.hasNext(); )
      {
      final Definitions.Statement statementDef = (Definitions.Statement) statementDefs.next();

      // A statement without its own version runs in the version its column was added to the active
      // table.
      int statementVersion = this.getVersion(columnDef, ACTIVE);

      if   (statementDef.hasVersion())
            statementVersion = statementDef.getVersion();

      // Only statements executed on update count here ...

      if (!statementDef.onUpdate ())
           continue;

      // Statements for this version only ...

      if (statementVersion == version)
          statements.add(statementDef);
      }
    }

  return(statements);
  }

  protected void executeColumnStatements(final Statement statement, final int version, final List statementDefs)
  throws Exception
  {
  // Execute the statements for version update ...

  for (Iterator defs = statementDefs.iterator(); defs.hasNext(); )  
    {
    final Definitions.Statement statementDef = (Definitions.Statement) defs.next();

    this.executeColumnStatement(statement, statementDef);
    }
  }

  /**
   * Prints the statement's message, then runs its body with execute, so the body need not be a
   * statement that returns an update count.
   */
  protected void executeColumnStatement(final Statement statement, final Definitions.Statement statementDef)
  throws Exception
  {
  this.println("    " + statementDef.getMessage() + "...");

  statement.execute(statementDef.getBody());
  }

  /**
   * The table has at most one primary key definition; it is returned when it is new in this
   * version for either copy, else null.
   */
  protected Definitions.PrimaryKey getNewPrimaryKey(final int version) throws Exception
  {
  // Fetch the primary key for the given version (if any) ...

  final Definitions.PrimaryKey primaryKeyDef = this.tableDef.getPrimaryKey();

  if  (primaryKeyDef == null)
       return(null);

  // Active or archived primary key ...

  if  (this.isNew(primaryKeyDef, ACTIVE, version) ||
       this.isNew(primaryKeyDef, ARCHIVED, version))
       return(primaryKeyDef);

  return(null);
  }

  /**
   * Adds the key to each copy for which it is new, dropping an existing key first when it is
   * marked for recreation. The printed names are the archived table and key names for the archive
   * copy.
   */
  protected void addNewPrimaryKey(final Statement statement, final int version, final Definitions.PrimaryKey primaryKeyDef)
  throws Exception
  {
  // Add the new primary key (if applicable) ...

  final String  tableName     = primaryKeyDef.getTable().getName();
  final String  archivedTable = Tables.archivedName(tableName);
  final String  keyName       = primaryKeyDef.getName();
  final String  archivedKey   = Tables.archivedName(keyName);

  if   (this.isNew(primaryKeyDef, ACTIVE, version))
        {
        final String name = tableName + "." + keyName;

        if (this.isRecreate(primaryKeyDef, ACTIVE, version))
            {
            this.println("    Recreating " + name + "...");
            this.purgePrimaryKey(statement, primaryKeyDef, ACTIVE);
            }

        else this.println("    Adding " + name + "...");

        this.addPrimaryKey(statement, primaryKeyDef, ACTIVE);
        }

  if   (this.isNew(primaryKeyDef, ARCHIVED, version))
        {
        final String name = archivedTable + "." + archivedKey;

        if (this.isRecreate(primaryKeyDef, ARCHIVED, version))
            {
            this.println("    Recreating " + name + "...");
            this.purgePrimaryKey(statement, primaryKeyDef, ARCHIVED);
            }

        else this.println("    Adding " + name + "...");

        this.addPrimaryKey(statement, primaryKeyDef, ARCHIVED);
        }
  }

  /**
   * Adds the key with ALTER TABLE <table> ADD CONSTRAINT ..., using the copy's table name and the
   * same constraint text as createTable.
   */
  protected void addPrimaryKey(final Statement statement, 
                               final Definitions.PrimaryKey primaryKeyDef,
                               final int type) throws Exception
  {
  // Get the table the primary key applies to ...

  final String table = this.getName(primaryKeyDef.getTable(), type);

  // Create the primary key ...

  final String constraint = this.getPrimaryKeyDefinition(primaryKeyDef, type);

  statement.executeUpdate("ALTER TABLE " + table + " ADD " + constraint);
  }

  /**
   * Returns each index new in this version for either copy; addNewIndex handles the copies
   * separately.
   */
  protected List getNewIndexes(final int version) throws Exception
  {
  // Fetch the indexes added to the table in the given version (if any) ...

  final List indexDefs = new ArrayList();

  for (Iterator defs = this.tableDef.getIndexes().iterator(); defs.hasNext(); )
    {
    final Definitions.Index indexDef = (Definitions.Index) defs.next();

    if   (this.isNew(indexDef, ACTIVE, version) ||
          this.isNew(indexDef, ARCHIVED, version))
          indexDefs.add(indexDef);
    }

  return(indexDefs);
  }

  protected void addNewIndexes(final Statement statement, final int version, final List indexDefs)
  throws Exception
  {
  // Add any new indexes on the table ...

  for (Iterator defs = indexDefs.iterator(); defs.hasNext(); )
  this.addNewIndex(statement, version, (Definitions.Index) defs.next());
  }

  /**
   * Creates the index on each copy for which it is new, first dropping it through the vendor's
   * drop statement when it is marked for recreation.
   */
  protected void addNewIndex(final Statement statement, final int version, final Definitions.Index indexDef)
  throws Exception
  {
  // Add the new index (if applicable) ...

  final String  tableName     = indexDef.getTable().getName();
  final String  archivedTable = Tables.archivedName(tableName);
  final String  indexName     = indexDef.getName();
  final String  archivedIndex = Tables.archivedName(indexName);

  if   (this.isNew(indexDef, ACTIVE, version))
        {
        final String name = tableName + "." + indexName;

        if (this.isRecreate(indexDef, ACTIVE, version))
            {
            this.println("    Recreating " + name + "...");
            this.purgeIndex(statement, indexDef, ACTIVE);
            }

        else this.println("    Adding " + name + "...");

        this.createIndex(statement, indexDef, ACTIVE);
        }

  if   (this.isNew(indexDef, ARCHIVED, version))
        {
        final String name = archivedTable  + "." + archivedIndex;

        if (this.isRecreate(indexDef, ARCHIVED, version))
            {
            this.println("    Recreating " + name + "...");
            this.purgeIndex(statement, indexDef, ARCHIVED);
            }

        else this.println("    Adding " + name + "...");

        this.createIndex(statement, indexDef, ARCHIVED);
        }
  }

  /**
   * Reflective call; an InvocationTargetException from the hook is unwrapped by updateVersion.
   */
  protected void invokeUpdateMethod(final Statement statement, final int version, final Method method)
  throws Exception
  {
  method.invoke(this, new Object[] { statement });
  }

  /**
   * Drops one copy of the table before it is recreated. Like the other purge methods, a
   * SQLException is logged at debug level and swallowed, so a drop that fails, for example because
   * the object is absent, does not stop the create that follows.
   */
  protected void purgeTable(final Statement statement, final int type) throws Exception
  {
  try 
    {
    // Get the table name used ...

    final String table = this.getName(this.tableDef, type);

    // Build drop table statement ...

    statement.executeUpdate("DROP TABLE " + table);
    }

  catch (SQLException e) { 
    LOG.debug("Purge table failed", e); 
  }
  }

  /**
   * Drops the copy's primary key with the vendor's statement, which takes both the table and key
   * names.
   */
  protected void purgePrimaryKey(final Statement statement, 
                                 final Definitions.PrimaryKey primaryKeyDef,
                                 final int type) throws Exception
  {
  try
    {
    // Get the table name used ...

    final String tableName = this.getName(primaryKeyDef.getTable(), type);
    
    // Get the primary key name used ...

    final String keyName = this.getName(primaryKeyDef, type);

    // Build drop primary key statement ...

    final String update = this.vendor.getDropPrimaryKeyStatement(tableName, keyName);

    statement.executeUpdate(update);
    }

  catch (SQLException e) { 
    LOG.debug("Purge primary key failed", e); 
  }
  }

  /**
   * Drops the copy's index with the vendor's statement built from the table and index names.
   */
  protected void purgeIndex(final Statement statement,
                            final Definitions.Index indexDef,
                            final int type) throws Exception
  {
  try 
    {
    // Get the table name used ...

    final String tableName = this.getName(indexDef.getTable(), type);

    // Get the index name used ...

    final String indexName = this.getName(indexDef, type);

    // Build drop index statement ...

    final String update = this.vendor.getDropIndexStatement(tableName, indexName);

    statement.executeUpdate(update);
    }

  catch (SQLException e) {
    LOG.debug("Purge index failed", e); 
  }
  }

  /**
   * Drops the column from the copy's table with a plain ALTER TABLE ... DROP COLUMN.
   */
  protected void purgeColumn(final Statement statement,
                             final Definitions.Table.Column columnDef,
                             final int type) throws Exception
  {
  try 
    {
    // Get the table name used ...

    final String table = this.getName(columnDef.getTable(), type);

    // Get the column name ...

    final String column = columnDef.getName();

    // Build the statement ...

    statement.executeUpdate("ALTER TABLE " + table + " DROP COLUMN " + column);
    }

  catch (SQLException e) {
    LOG.debug("Purge column failed", e); 
  }
  }

  /**
   * ACTIVE uses the element's name as is; ARCHIVED maps it through Tables.archivedName, for
   * tables, keys and indexes alike.
   */
  protected String getName(final Definitions.TableElement te, final int type)
  {
  return( type == ACTIVE ? te.getName() : Tables.archivedName(te.getName()) );
  }

  /**
   * Picks the active or archived version; all version comparisons go through this so each copy
   * follows its own history.
   */
  protected int getVersion(final Definitions.TableElement te, final int type)
  {
  return( type == ACTIVE ? te.getVersion() : te.getArchivedVersion() );
  }

  /**
   * Same selection for the versions in which a column was altered.
   */
  protected int getAlteredVersion(final Definitions.Table.Column te, final int type)
  {
  return( type == ACTIVE ? te.getAlteredVersion() : te.getAlteredArchivedVersion() );
  }

  /**
   * Whether the element belongs to the active or the archive copy; an element can belong to either
   * or both.
   */
  protected boolean isType(final Definitions.TableElement te, final int type)
  {
  return( type == ACTIVE ? te.isActive() : te.isArchived() );
  }

  /**
   * Builds "<name> <vendor type> [DEFAULT <value> ]NULL|NOT NULL". A default that is blank after
   * trimming is left out; for example default " 0 " on a non-null column gives "A T DEFAULT 0 NOT
   * NULL". The text always ends in NULL or NOT NULL, which alterColumn's retry depends on.
   */
  protected String COLUMN(String fieldName, int fieldCode, int length, boolean national, String defaultValue, boolean allowNulls, boolean variable)
  {
  if (defaultValue != null)
     {
     defaultValue = defaultValue.trim();

     if (defaultValue.length() == 0)
         defaultValue = null;
     }
  
  return( fieldName + " " + vendor.getFieldType(fieldCode, length, national, variable) + " " +
          (defaultValue == null ? "" : "DEFAULT " + defaultValue + " ") +
          (allowNulls ? "NULL" : "NOT NULL") );
  }

  /**
   * All progress output goes through the schema.
   */
  protected void println(final Object o) { this.schema.println(o); }

  /**
   * Per-update state: version is the version being applied, advanced by update's loop, and updated
   * records whether the table header has been printed.
   */
  class UpdateContext
  {
    RdbmsConnection schemaConnection = null;
    int               version  = 0;

    UpdateContext(final RdbmsConnection schemaConnection)
    {
    this.schemaConnection = schemaConnection;
    }

    /**
     * Prints "Updating <table>..." the first time any step in any version has work, and never
     * again for this context, so a table with nothing to do prints nothing.
     */
    void updating()
    {
    if (!this.updated)
    {
    Table.this.println("  Updating " + Table.this.tableDef.getName() + "...");

    this.updated = true;
    }
    }

    boolean updated = false;
  }

  /**
   * Passed to initializer methods; filled by callInitializer just before the call.
   */
  protected static class InitializerContext
  {
    Statement statement = null;
    int       type      = 0;
    int       version   = 0;
  }

}
