package com.lansadex.content.rdbms.impl;

import com.lansadex.connectionpool.pool.PoolManager;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.dr.util.io.IOConstants;
import com.lansadex.dr.util.io.Streams;
import com.lansadex.util.ByteArrayOutputBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Oracle specific optimizations.  This class contains several database
 * specific optimizations for database access.
 */
public class UtilityOracle extends Utility implements IOConstants
{

  // -------------------------------------------------------------------
  // Construction and context
  // -------------------------------------------------------------------

  /**
   * <code>UtilityOracle</code> constructor.
   */
   /*default*/ UtilityOracle(RdbmsContext context)
  {
    // The base constructor still rejects construction once the context already has a vendor.
    super(context);
  }


  // -------------------------------------------------------------------
  // Binary management
  // -------------------------------------------------------------------

  /**
   * Prepare an object in a <code>PreparedStatement</code>.  This
   * method stores an empty Oracle BLOB into the given
   * <code>PreparedStatement</code>; the object itself is written by
   * <code>serializeWrite()</code>.
   * @param statement the <code>PreparedStatement</code> on which to
   * store the object
   * @param index the parameter index of the object
   * @param object the object to serialize
   * @exception SQLException if a database access error occurs
   * @exception DataException if the object cannot be serialized
   */
  public void serializePrepare(
    PreparedStatement statement, int index, Object object)
    throws SQLException, DataException
  {
    // set column value to an empty BLOB instance

    statement.setBlob(index, BLOB.empty_lob());
  }

  /**
   * Serialize an object and store it explicitly.  This method uses the
   * Oracle BLOB type's <code>getBinaryOutputStream()</code> to write
   * the object.  This method uses the given <code>RdbmsConnection</code>
   * to perform the blob writing operation.
   * @param connection the connection to use to perform the blob writing
   * operation
   * @param table the table containing the object
   * @param key the key column name used to find the object
   * @param id the primary key value used to find the object
   * @param column the column name of the object
   * @param object the object to serialize
   * @exception SQLException if a database access error occurs
   * @exception DataException if the object cannot be serialized
   */
  public void serializeWrite(
    RdbmsConnection connection,
    String table, String key, int id,
    String column, Object object)
    throws SQLException, DataException
  {
    // serialize the object

    ByteArrayOutputBuffer buffer = new ByteArrayOutputBuffer();
    // The object is serialized in full before any database work, so a serialization failure leaves
    // the row untouched.
    serialize(object, buffer);

    // get the stream

    try
    {
      // create the query

      String query =
        "SELECT " + column + " FROM " + table +
        " WHERE " + key + " = ?" +
        " FOR UPDATE";

      // prepare

      PreparedStatement prepared = connection.getPrepared(query);

      // set the key

      prepared.setInt(1, id);

      // execute

      ResultSet resultSet = prepared.executeQuery();

      // read a row from our query

      resultSet.next();

      // get blob field

      BLOB blob = getOracleResultSet(resultSet).getBLOB(1);

      // The row was locked by FOR UPDATE, so the locator can be written through. This relies on
      // serializePrepare() having stored an empty BLOB in the row first.
      OutputStream os = blob.getBinaryOutputStream();
      // Only the size() valid bytes are written, not the whole backing array.
      os.write(buffer.getBuffer(), 0, buffer.size());
      os.flush();
      // The stream is closed before the result set, so the BLOB write completes while the row is
      // still selected.
      os.close();

      // close result set

      resultSet.close();
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }
  }

  /**
   * Deserialize an object from a column in a result set.  This method
   * deserializes an object that has been read from the given
   * <code>ResultSet</code> into a Java object.  It uses the Oracle BLOB
   * type's <code>getBinaryStream()</code> method to read the object.
   * @param resultSet the result set that contains the object
   * @param index the column index of the object
   * @return the deserialized Java object, or null if the column is
   * <code>NULL</code>
   * @exception SQLException if a database access error occurs
   * @exception DataException if the object cannot be deserialized
   */
  public Object deserialize(ResultSet resultSet, int index)
    throws SQLException, DataException
  {
    // get the blob

    BLOB blob = getOracleResultSet(resultSet).getBLOB(index);
    // A NULL column gives a null object, matching the base deserialize() on a null stream.
    if (blob == null)
    {
      return null;
    }

    // deserialize

    try
    {
      // The stream is closed here because it is opened here. The base deserialize() does not close
      // it.
      InputStream is = blob.getBinaryStream();
      Object object = Utility.deserialize(is);
      // If deserialization throws, the close is skipped.
      is.close();

      return object;
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }
  }

  /**
   * Get a binary <code>InputStream</code>.  Uses the Oracle BLOB type's
   * <code>getBinaryStream()</code> method.
   * @param resultSet result set to be read
   * @param index the column index containing the data
   * @return a stream of the blob's bytes, or null if the column is
   * <code>NULL</code>
   */
  public InputStream getBinaryStream(
    ResultSet resultSet, int index)
    throws SQLException, DataException
  {
    // get the blob
    BLOB blob = getOracleResultSet(resultSet).getBLOB(index);

    // A NULL column gives a null stream, which getBinaryBytes() turns into an empty buffer.
    return blob == null ? null : blob.getBinaryStream();
  }

  /* @see #prepareBinaryBytes(PreparedStatement, int, InputStream)
   */
  public void prepareBinaryBytes(
    PreparedStatement statement, int index,
    InputStream bytes, int size, boolean nulls)
    throws SQLException, DataException
  {
    try
    {
      // The size is measured only to decide between NULL and an empty locator. The bytes
      // themselves are written later by writeBinaryBytes().
      if (size < 0 && bytes != null)
      {
        // available() is taken as the exact size of these streams

        size = bytes.available();
      }

      // The condition matches the base class: with nulls true, null or empty input becomes NULL.
      // Everything else gets an empty BLOB that writeBinaryBytes() fills in afterwards.
      if (nulls && (bytes == null || size == 0))
      {
        statement.setNull(index, java.sql.Types.BLOB);
      }
      else
      {
        // set blob field to an empty BLOB instance

        statement.setBlob(index, BLOB.empty_lob());
      }
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }
  }

  /* @see #writeBinaryBytes(RdbmsConnection, String, String, String, int, int, String, InputStream)
   */
  public void writeBinaryBytes(
    RdbmsConnection connection,
    String table, String idKey, String versionKey, int id, int version,
    String column, InputStream bytes)
    throws SQLException, DataException
  {
    // A null stream means nothing to write. The column keeps what prepareBinaryBytes() stored.
    if (bytes == null)
    {
      return;
    }

    try
    {
      // create the query

      String query = "SELECT " + column + " FROM " + table +
                     " WHERE " + idKey + " = ?";
      // The version condition is added only when a version column is given. It then takes
      // parameter 2.
      if (versionKey != null)
      {
        query += " AND " + versionKey + " = ?";
      }
      query += " FOR UPDATE";

      // prepare

      PreparedStatement prepared = connection.getPrepared(query);

      // set the key

      prepared.setInt(1, id);

      // optionally set the version

      if (versionKey != null)
      {
        // The index must stay in step with the optional AND clause above.
        prepared.setInt(2, version);
      }

      // execute

      ResultSet resultSet = prepared.executeQuery();

      // read a row from our query

      resultSet.next();

      // get blob field

      BLOB blob = getOracleResultSet(resultSet).getBLOB(1);

      // copy the bytes into the blob, unless the column is NULL

      if (blob != null)
      {
        // This works only if the row holds an empty BLOB from prepareBinaryBytes(). A NULL column
        // has no locator and is skipped.
        OutputStream os = blob.getBinaryOutputStream();
        Streams.copy(bytes, os);
        os.flush();
        os.close();
      }

      // close result set

      resultSet.close();
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }
  }

  /* @see #getLongText(ResultSet, int)
   */
  public String getLongText(
    ResultSet resultSet, int index)
    throws SQLException, DataException
  {
    // get the clob

    CLOB clob = getOracleResultSet(resultSet).getCLOB(index);
    // A NULL column reads as an empty string, the same as in the base getLongText().
    if (clob == null)
    {
      return "";
    }

    // read it

    String text;
    try
    {
      Reader reader = clob.getCharacterStream();

      StringBuffer sb = new StringBuffer();
      // Characters are two bytes each, so half the byte buffer size gives a char buffer of about
      // the same memory.
      char[] buffer = new char[IOConstants.BUFFER_SIZE / 2];
      int read;
      while ((read = reader.read(buffer)) != -1)
      {
        sb.append(buffer, 0, read);
      }

      reader.close();

      text = sb.toString();
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }

    // A single space reads back as empty, matching how empty text is treated in the base class.
    if (text == null || (text.length() == 1 && text.charAt(0) == ' '))
    {
      text = "";
    }

    return text;
  }

  /* @see #prepareLongText(PreparedStatement, int, String)
   */
  public void prepareLongText(
    PreparedStatement statement, int index, String text, boolean nulls)
    throws SQLException, DataException
  {
    // This mirrors the base rule. Any non-null result is an empty CLOB that writeLongText() fills
    // in later.
    if (nulls && (text == null || text.length() == 0))
    {
      statement.setNull(index, java.sql.Types.CLOB);
    }
    else
    {
      // set clob field to an empty CLOB instance

      statement.setClob(index, CLOB.empty_lob());
    }
  }

  /* @see #writeLongText(RdbmsConnection, String, String, String, int, int, String, String)
   */
  public void writeLongText(
    RdbmsConnection connection,
    String table, String idKey, String versionKey, int id, int version,
    String column, String text)
    throws SQLException, DataException
  {
    // Only null text skips the write. Empty text is still written, which leaves the CLOB empty.
    if (text == null)
    {
      return;
    }

    try
    {
      // create the query

      String query = "SELECT " + column + " FROM " + table +
                     " WHERE " + idKey + " = ?";
      // The version condition is added only when a version column is given. It then takes
      // parameter 2.
      if (versionKey != null)
      {
        query += " AND " + versionKey + " = ?";
      }
      query += " FOR UPDATE";

      // prepare

      PreparedStatement prepared = connection.getPrepared(query);

      // set the key

      prepared.setInt(1, id);

      // optionally set the version

      if (versionKey != null)
      {
        prepared.setInt(2, version);
      }

      // execute

      ResultSet resultSet = prepared.executeQuery();

      // read a row from our query

      resultSet.next();

      // get clob field

      CLOB clob = getOracleResultSet(resultSet).getCLOB(1);

      // write the text, unless the column is NULL

      if (clob != null)
      {
        // The locator is writable because the row was selected FOR UPDATE. A NULL column is
        // skipped, so text is lost unless prepareLongText() stored an empty CLOB.
        Writer writer = clob.getCharacterOutputStream();
        writer.write(text);
        writer.flush();
        writer.close();
      }

      // close result set

      resultSet.close();
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }
  }


  // -------------------------------------------------------------------
  // Implementation
  // -------------------------------------------------------------------

  /**
   * Get the Oracle result set of a generic result set.
   */
  private OracleResultSet getOracleResultSet(ResultSet resultSet) throws SQLException {
    // The pooled result set is unwrapped to the driver's own object, so the cast only holds for an
    // Oracle driver. Vendor.getVendor() selects this class only for Oracle without DataDirect.
    return (OracleResultSet)PoolManager.getDataSourceObject(resultSet);
  }


}
