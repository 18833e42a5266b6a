package com.lansadex.content.rdbms.impl;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.rdbms.schema.Schema;

import java.sql.SQLException;

import javax.jdo.JDOException;

/**
 * Manages vendor-specific functionality.
 */
public abstract class Vendor
{

  // -------------------------------------------------------------------
  // Public constants
  // -------------------------------------------------------------------

  /**
   * Specific operations.  These constants represent operations for which
   * database errors can be categorized in
   * <code>Vendor.Errors</code>.
   * @see Errors
   */
  public static final class Operations
  {
    /**
     * Values 0 to 7 are dense so they can index arrays of size length. ANY is outside that range.
     */
    public static final int CONNECT         = 0;
    public static final int DROP_DATABASE   = 1;
    public static final int CREATE_DATABASE = 2;
    public static final int DROP_TABLE      = 3;
    public static final int CREATE_TABLE    = 4;
    public static final int SELECT          = 5;
    public static final int INSERT          = 6;
    public static final int UPDATE          = 7;
    /**
     * This is the count of operations above. It must grow whenever a constant is added.
     */
    public static final int length = 8;

    public static final int ANY = -1;

  }

  /**
   * Specific errors.  These constants represent database errors that can
   * be categorized in a generic way.  Not all database errors can be
   * categorized.  Many can occur during several operations.
   * @see Operations
   */
  public static final class Errors
  {
    /**
     * Values 0 to 5 are dense, with length counting them. UNDEFINED means no category matched.
     */
    public static final int DATABASE_DOES_NOT_EXIST = 0;
    public static final int DATABASE_ALREADY_EXISTS = 1;
    public static final int TABLE_DOES_NOT_EXIST    = 2;
    public static final int TABLE_ALREADY_EXISTS    = 3;
    public static final int DUPLICATE_ROW           = 4;
    public static final int DEADLOCKED              = 5;
    public static final int length = 6;
    public static final int UNDEFINED = -1;

  }


  // -------------------------------------------------------------------
  // Construction and context
  // -------------------------------------------------------------------

  /**
   * Obtain a vendor based on an existing connection.
   */
  static Vendor getVendor(ConnectionContext connectionContext) throws DataException
  {
    // A vendor may only be created for a context that has none yet.
    RdbmsContext context = connectionContext.getContext();

    // check context

    if (context.getVendor() != null)
    {
      throw new IllegalStateException(
        "Must only be constructed by the RdbmsContext class");
    }

    // The return value is discarded. Only any side effect of the call, or the exception it may
    // throw, matters here.
    context.getSettings();

    // obtain vendor details

    String driverVendor = connectionContext.getDriverVendor();
    // These comparisons are case-sensitive. A null driver vendor, database vendor or version
    // throws NullPointerException here.
    boolean datadirect = (driverVendor.equals("datadirect"));

    String name = connectionContext.getDatabaseVendor();
    boolean sqlserver = (name.equals("sqlserver"));
    boolean oracle = (name.equals("oracle"));

    String version = connectionContext.getDatabaseVersion();
    // The 8i variant is detected only for Oracle. The same version string under another vendor is
    // ignored.
    boolean oracle8i = (oracle && version.equals("8i"));

    // Oracle8i is not supported with the DataDirect drivers
    if (datadirect && oracle8i)
    {
      // This check must run before the utility is chosen, since DataDirect with 8i would otherwise
      // fall through to the generic utility.
      throw new DataDatabaseException(
        "Oracle8i is not supported with the DataDirect drivers. Use the Oracle drivers instead.");
    }

    Vendor vendor;
    Utility utility;

    // create a utility object

    if (oracle && !datadirect)
    {
      // The Oracle utility casts result sets to the Oracle driver's classes, so it is used only
      // with that driver. DataDirect gets the generic JDBC utility.
      utility = new UtilityOracle(context);
    }
    else
    {
      // Non-Oracle databases, and Oracle through DataDirect, use the plain JDBC handling.
      utility = new Utility(context);
    }

    // only SQL Server and Oracle are supported

    if (sqlserver)
    {
      // SQL Server
      vendor = new VendorSqlServer(context, utility);
    }
    else if (oracle8i)
    {
      // Oracle8i
      vendor = new VendorOracle8i(context, utility);
    }
    else if (oracle)
    {
      // other Oracle versions
      vendor = new VendorOracle(context, utility);
    }
    else
    {
      // All others
      throw new Error();
    }

    // The vendor is not stored in the context here. That is left to the caller, and both
    // constructors depend on it not being set yet.
    return vendor;
  }

  /**
   * Construction.
   */
  protected Vendor(RdbmsContext context, Utility utility)
  {
    // check context

    if (context.getVendor() != null)
    {
      // The same rule as in Utility: construction is refused once the context already owns a
      // vendor.
      throw new IllegalStateException(
        "Must only be constructed by the RdbmsContext class");
    }

    // initialize

    this.context = context;
    this.utility = utility;
  }

  /**
   * Get the context to which this vendor belongs.
   * @return context to which this vendor belongs
   */
  public final RdbmsContext getContext()
  {
    return context;
  }

  /**
   * The context to which this vendor belongs;
   */
  protected final RdbmsContext context;

  /**
   * Get the database utility.
   * @return the database utility
   */
  public final Utility getUtility()
  {
    return utility;
  }

  /**
   * The database utility.
   */
  protected final Utility utility;


  // -------------------------------------------------------------------
  // Schema
  // -------------------------------------------------------------------

  /**
   * Get the requested schema.  This method returns the RDBMS schema to
   * be used for either creation or validation.
   * @return the requested schema
   * @exception DataException if the schema cannot be obtained
   */
  public abstract Schema getSchema()
    throws DataException;


  // -------------------------------------------------------------------
  // Database management
  // -------------------------------------------------------------------

  /**
   * Test for private database support.
   * @return true if the vendor supports private databases
   */
  public abstract boolean supportsPrivateDatabases();

  /**
   * Test for data definition statements within transactions.
   * @return true if the vendor supports data definition statements in
   * transactions
   */
  public abstract boolean supportsDataDefinitionTransactions();

  /**
   * Test for unicode support.  Subclasses can override this method to
   * change the support level.
   * @return true if the vendor supports unicode
   */
  public boolean supportsUnicode()
  {
    return true;
  }


  // -------------------------------------------------------------------
  // Schema management
  // -------------------------------------------------------------------

  /**
   * Test for long text expressions.  This method returns true for vendors
   * that can handle long text fields in SQL expressions, or false for
   * those that cannot.
   * @return true if the vendor supports long text expressions; however,
   * if the vendor does not support long text expressions a false is
   * returned
   */
  public abstract boolean supportsLongTextExpressions();

  /**
   * Get the text search field type expression.  The text search field
   * type expression is used as part of the field data type declaration
   * when a long text field is created on a table.
   * @return the text search field type expression
   */
  public abstract String getTextSearchPropertyTypeExpression();

  /**
   * Get the text search expression used to search indexed text fields.
   * @return the text search expression
   */
  public abstract TextSearchExpression getTextSearchExpression();

  /**
   * Normalize a metadata pattern (table name or column name).  Subclasses can
   * override this method to perform vendor-specific normalization of a
   * table or column name to be used in a metadata method in
   * <code>DatabaseMetaData</code>.  The default implementation returns the
   * pattern unchanged.
   * @param pattern the pattern to normalize
   * @return the normalized form of the given pattern
   */
  public String normalizeMetaDataPattern(String pattern)
  {
    return pattern;
  }

  /**
   * Test for expected column type.  This method is used during schema
   * validation to compare the actual schema type/length with the one
   * specified in the schema.
   * @param type the type of the desired column
   * @param length the length of the desired column
   * @return true if the driver considers the given type/length to be equivalent
   * to the database meta data column type/length
   */
  public abstract boolean expectedColumnType(int type, int length);

  /**
   * Get the vendor SQL type name of the given type code.
   * @param type the vendor SQL type code
   * @return the name of the given type code
   */
  public abstract String getTypeName(int type);

  /**
   * Get the vendor SQL type expression required to declare the given type.
   * @param type the vendor SQL type code
   * @return the SQL type expression required to declare the given type
   */
  public abstract String getFieldType(int type);

  /**
   * Get the vendor SQL type expression required to declare the given type.
   * @param type the vendor SQL type code
   * @param length the maximum length of the type
   * @param required a flag indicating whether the field must not be null
   * @param unicode a flag indicating whether multi-byte character set
   * support is to be included in the expression
   * @return the SQL type expression required to declare the given type
   */
  public abstract String getFieldType(int type, int length, boolean required, boolean unicode);


  // -------------------------------------------------------------------
  // Expressions
  // -------------------------------------------------------------------

  /**
   * Get the statement for dropping a primary key.
   * @return the sql expression to drop the primary key
   */
  public abstract String getDropPrimaryKeyStatement(String tableName, String constraintName);

  /**
   * Get the statement for dropping an index.
   * @return the sql expression to drop the index
   */
  public abstract String getDropIndexStatement(String tableName, String indexName);

  /**
   * Get the vendor SQL expression for altering a column.
   * @param column the name of the column to alter
   * @return the expression to alter the column
   */
  public abstract String getAlterColumnClause(String column);

  /**
   * Get the vendor SQL length operator.
   * @return the SQL length operator
   */
  public abstract String getLengthOperator();


  // -------------------------------------------------------------------
  // Exception handling
  // -------------------------------------------------------------------

  /**
   * Test for duplicate row exception.  This method can be used to detect
   * a run time database exception that indicates a dirty insert due to
   * an attempt to insert a duplicate row.
   * @param exception the database exception to be tested
   * @return true if the underlying exception indicates an attempt to
   * insert a duplicate row; however, if the underlying exception does
   * not indicate an attempt to insert a duplicate row, a false is
   * returned
   */
  public boolean isDuplicateRow(Throwable exception)
  {
    // An SQLException can match as an insert or an update duplicate. The vendor's getErrorCode()
    // decides which codes count for each.
    if (exception instanceof SQLException) {
      SQLException e = (SQLException)exception;
      int error = e.getErrorCode();

      // check insert error
      int errorCode = getErrorCode(Operations.INSERT, error);
      if (errorCode == Errors.DUPLICATE_ROW)
        return true;

      // check update error
      errorCode = getErrorCode(Operations.UPDATE, error);
      if (errorCode == Errors.DUPLICATE_ROW)
        return true;

      // The chained exception is checked in turn. When the chain ends, a null argument falls
      // through to false.
      return isDuplicateRow(e.getNextException());
    }
    else if (exception instanceof JDOException) {
      // check nested exceptions
      JDOException e = (JDOException)exception;
      // Any nested exception that matches is enough. A JDOException with no nested array falls to
      // the final false.
      Throwable[] nested = e.getNestedExceptions();
      if (nested != null) {
        for (int i = 0; i < nested.length; i++) {
          if (isDuplicateRow(nested[i])) {
            return true;
          }
        }
        return false;
      }
    }
    else if (exception instanceof ContentException) {
      // check nested exception
      ContentException e = (ContentException)exception;
      // A ContentException is judged only by its cause.
      return isDuplicateRow(e.getCause());
    }

    return false;
  }


  // -------------------------------------------------------------------
  // Exceptions
  // -------------------------------------------------------------------

  /**
   * Test for empty row exception.  This method can be used to detect
   * a run time database exception that indicates a no rows found condition.
   * @param exception the database exception to be tested
   * @return true if the underlying exception indicates that no rows were
   * found; otherwise false
   */
  public boolean isEmptyRow(Throwable exception)
  {
    if (exception instanceof SQLException) {
      SQLException e = (SQLException)exception;
      // What counts as empty is left to the vendor. Chained SQL exceptions are then followed as in
      // isDuplicateRow().
      if (isEmptyResultSet(e)) {
        return true;
      }
      return isEmptyRow(e.getNextException());
    }
    else if (exception instanceof JDOException) {
      // check nested exceptions
      JDOException e = (JDOException)exception;
      Throwable[] nested = e.getNestedExceptions();
      if (nested != null) {
        for (int i = 0; i < nested.length; i++) {
          if (isEmptyRow(nested[i])) {
            return true;
          }
        }
        return false;
      }
    }
    else if (exception instanceof ContentException) {
      // check nested exception
      ContentException e = (ContentException)exception;
      return isEmptyRow(e.getCause());
    }

    return false;
  }

  /**
   * Check for empty result set.
   */
  protected abstract boolean isEmptyResultSet(SQLException e);

  /**
   * Test for deadlock exception.  This method can be used to detect
   * a run time database exception that indicates a deadlock condition.
   * @param exception the database exception to be tested
   * @return true if the underlying exception indicates a deadlock
   * condition; however, if the underlying exception does not indicate a
   * deadlock condition, a false is returned
   */
  public boolean isDeadlocked(Throwable exception)
  {
    if (exception instanceof SQLException) {
      SQLException e = (SQLException)exception;
      int error = e.getErrorCode();

      // check any error
      int errorCode = getErrorCode(Operations.ANY, error);
      // Deadlocks are checked with ANY because they can occur during any operation.
      if (errorCode == Errors.DEADLOCKED)
        return true;

      return isDeadlocked(e.getNextException());
    }
    else if (exception instanceof JDOException) {
      // check nested exceptions
      JDOException e = (JDOException)exception;
      Throwable[] nested = e.getNestedExceptions();
      if (nested != null) {
        for (int i = 0; i < nested.length; i++) {
          if (isDeadlocked(nested[i])) {
            return true;
          }
        }
        return false;
      }
    }
    else if (exception instanceof ContentException) {
      // check nested exception
      ContentException e = (ContentException)exception;
      return isDeadlocked(e.getCause());
    }

    return false;
  }


  // -------------------------------------------------------------------
  // Error code processing
  // -------------------------------------------------------------------

  /**
   * Get an error code.  This method translates the vendor error code of
   * an exception into an SQL error category.
   * @param operation the SQL operation that generated the error
   * @param exception the exception carrying the vendor error code
   * @return an SQL error category
   */
  public int getErrorCode(int operation, SQLException exception)
  {
    // Only the vendor code is used. SQL state and message are ignored.
    return getErrorCode(operation, exception.getErrorCode());
  }

  /**
   * Get an error code.  This method translates a vendor error code into an SQL
   * error category.
   * @param operation the SQL operation that generated the error
   * @param errorCode the vendor specific error code
   * @return an SQL error category
   */
  public abstract int getErrorCode(int operation, int errorCode);


}
