package com.lansadex.content.rdbms.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.dr.util.io.Streams;
import com.lansadex.util.ByteArrayOutputBuffer;
import com.lansadex.util.DeeplyCloneable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the default, vendor-neutral ways to store and read serialized objects, binary columns and
 * long text through plain JDBC calls. Vendor subclasses override the prepare, write and read
 * methods in matching pairs so that what one side stores the other can read back.
 */
public class Utility
{


  // -------------------------------------------------------------------
  // Construction
  // -------------------------------------------------------------------

  /**
   * @exclude 
   */
   /*default*/ Utility(RdbmsContext context)
  {
    // Construction is allowed only while the context has no vendor yet. Once a vendor is attached,
    // any further attempt fails, which keeps exactly one utility per context.
    if (context.getVendor() != null)
    {
      throw new IllegalStateException(
        "Must only be constructed by the Vendor class");
    }
  }


  // -------------------------------------------------------------------
  // Binary management
  // -------------------------------------------------------------------

  /**
   * Serialize an object to a given <code>ByteArrayOutputBuffer</code>.
   * This method serializes the given object and writes the result to a
   * given <code>ByteArrayOutputBuffer</code>.
   * @param object the object to serialize
   * @param buffer the destination for the serialized object
   * @exception DataException if the object cannot be serialized
   */
  public static void serialize(Object object, ByteArrayOutputBuffer buffer)
    throws DataException
  {
    try
    {
      // A new stream header is written on every call, so each buffer holds one complete,
      // separately readable serialized form.
      ObjectOutputStream os = new ObjectOutputStream(buffer);
      os.writeObject(object);
      // Flushing is needed because the object stream buffers internally. Without it the buffer
      // size read by the caller could come up short.
      os.flush();
    }
    catch (IOException e)
    {
      // Serialization failures are rethrown as the database error type, so callers only deal with
      // DataException.
      throw new DataDatabaseException(e);
    }
  }

  /**
   * Serialize an object to a byte array.  This method serializes the
   * given object and returns the serialized bytes as an
   * <code>InputStream</code>.
   * @param object the object to serialize
   * @return an <code>InputStream</code> containing the serialized object
   * @exception DataException if the object cannot be serialized
   */
  public static InputStream serialize(Object object)
    throws DataException
  {
    // The buffer's backing array may be larger than the data. Only the first size() bytes are
    // valid, which is why the stream below is bounded by size().
    ByteArrayOutputBuffer buffer = new ByteArrayOutputBuffer();
    serialize(object, buffer);
    // The returned stream is backed by the buffer's array directly, so available() equals the
    // serialized length.
    return new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.size());
  }

  /**
   * Serialize an object in a <code>PreparedStatement</code>.  This
   * method serializes the given object and stores it into the given
   * <code>PreparedStatement</code>.  Subclasses can override this
   * method to provide a serialization strategy that is optimal for
   * this database; however, the corresponding <code>deserialize()</code>
   * method must be also overridden.  If this method is overridden, the
   * subclass must also override <code>serializeWrite()</code> if the
   * object will not actually be written by a subsequent call to the
   * <code>PreparedStatement</code>'s <code>executeUpdate()</code>
   * method.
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
    try
    {
      // The default path binds the bytes on the statement itself, so serializeWrite() has nothing
      // left to do here.
      InputStream is = serialize(object);
      // available() is used as the exact length. That holds because the stream is an in-memory
      // byte array stream that has not been read yet.
      statement.setBinaryStream(index, is, is.available());
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }
  }

  /**
   * Serialize an object and store it explicitly.  In some database
   * systems, blobs cannot be completely written using the
   * <code>PreparedStatement</code>'s <code>executeUpdate()</code>
   * method.  This method is provided if this subclass has overridden
   * <code>serializePrepare()</code> to do something other than
   * execute the <code>PreparedStatement</code>'s
   * <code>executeUpdate()</code> method.  This method uses the given
   * <code>RdbmsConnection</code> to perform the blob writing operation.
   * The default implementation does nothing.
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
  }

  /**
   * Deserialize an object from a stream.  This method deserializes the
   * given stream into a Java object.
   * @param is a stream containing the serialized object, or null
   * @return the deserialized Java object, or null if the stream is null
   * @exception DataException if the object cannot be deserialized
   */
  public static Object deserialize(InputStream is)
    throws DataException
  {
    // Both I/O and class-resolution failures are wrapped in the same database error type.
    try
    {
      Object object = null;
      // A null stream, such as from a NULL column, gives a null object instead of an error.
      if (is != null)
      {
        ObjectInputStream objectStream = new ObjectInputStream(is);
        // Only one object is read. This matches serialize(), which writes exactly one object per
        // stream.
        object = objectStream.readObject();
      }
      return object;
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw new DataDatabaseException(e);
    }
  }

  /**
   * Deserialize an object from a column in a result set.  This method
   * deserializes an object that has been read from the given
   * <code>ResultSet</code> into a Java object.  Subclasses can override
   * this method to provide a serialization strategy that is optimal for
   * this database; however, the corresponding
   * <code>serializePrepare()</code> and <code>serializeWrite()</code>
   * methods must be also overridden if the serialized object is not
   * written using a <code>PreparedStatement</code>'s
   * <code>executeUpdate()</code> method.
   * @param resultSet the result set that contains the object
   * @param index the column index of the object
   * @return the deserialized Java object
   * @exception SQLException if a database access error occurs
   * @exception DataException if the object cannot be deserialized
   */
  public Object deserialize(ResultSet resultSet, int index)
    throws SQLException, DataException
  {
    // get bytes as a stream

    return deserialize(resultSet.getBinaryStream(index));
  }

  /**
   * Clones the object.  A <code>DeeplyCloneable</code> object is cloned
   * with its <code>clone()</code> method; any other object is serialized
   * into a byte array which is then deserialized.  In case of failure, a
   * <code>ContentRuntimeException</code> is raised.
   *
   * @see ContentRuntimeException
   * @param object the object to clone.
   * @return the cloned object.
   */
  public static Object cloneSerializableObject(Object object) {
    // Every failure, including checked ones, becomes an unchecked ContentRuntimeException, so
    // callers need no throws clause.
    try{
      Object copy = null;
      // Objects that can clone themselves deeply skip the serialization round trip. Any other
      // object must be serializable, or the catch below fires.
      if(object instanceof DeeplyCloneable) {
        copy = ((DeeplyCloneable)object).clone();
      }else{
        ByteArrayOutputBuffer byteOutputStream = new ByteArrayOutputBuffer();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOutputStream);
        objectOutputStream.writeObject(object);
        objectOutputStream.flush();

        // Reads back only the size() valid bytes, not the whole backing array.
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(byteOutputStream.getBuffer(), 0, byteOutputStream.size());
        ObjectInputStream objectInputStream = new ObjectInputStream(byteInputStream);
        copy = objectInputStream.readObject();        
      }                
      return copy;
    }catch(Exception e){
        throw new ContentRuntimeException("Unexpected clone exception", e);
    }
  }


  /**
   * Get binary bytes.  This method returns a buffer containing the
   * bytes contained in the given column of this result set.  Since the
   * stream is closed by this method the column should not be used again
   * until the next row from the result set is fetched.
   * @param resultSet result set to be read
   * @param index the column index containing the data
   * @return a buffer containing the bytes contained in the value or
   * an empty buffer if the column is <code>NULL</code>
   * @exception SQLException if a database access error occurs
   * @exception DataException if the binary stream operation fails
   */
  public ByteArrayOutputBuffer getBinaryBytes(
    ResultSet resultSet, int index)
    throws SQLException, DataException
  {
    // A size of -1 selects the unknown-size branch, which reads into a growable buffer.
    return getBinaryBytes(resultSet, index, -1);
  }

  /**
   * Get binary bytes.  This method returns a buffer containing the
   * bytes contained in the given column of this result set.  If a size
   * is given, a buffer of exactly that size is allocated and the number
   * of bytes read must match it; otherwise a dynamic buffer is used.
   * Since the stream is closed by this method the column should not be
   * used again until the next row from the result set is fetched.
   * If the column contains a <code>NULL</code> value, an empty buffer is
   * returned.  A single zero byte is also treated as an empty value.
   * @param resultSet result set to be read
   * @param index the column index containing the data
   * @param size the number of bytes in the data or -1 if the size is
   * unknown
   * @return a buffer containing the bytes contained in the value or
   * an empty buffer if the column is <code>NULL</code>
   * @exception SQLException if a database access error occurs
   * @exception DataException if the binary stream operation fails or the
   * number of bytes read does not match the given size
   */
  public ByteArrayOutputBuffer getBinaryBytes(
    ResultSet resultSet, int index, int size)
    throws SQLException, DataException
  {
    // Rules for the result: a NULL column (null stream) gives an empty buffer, and one zero byte
    // is also treated as empty. With a known size, both the byte count and the backing array
    // length must equal it exactly.
    ByteArrayOutputBuffer bytes;

    // get bytes as a stream

    InputStream input = getBinaryStream(resultSet, index);

    // A size of 0 takes this branch, not the dynamic one, so an empty column is checked against
    // the expected length too.
    if (size >= 0)
    {
      // allocate the buffer with the length specified

      bytes = new ByteArrayOutputBuffer(size);
      // readBytes() leaves the buffer empty when the stream is null, so a NULL column reads as
      // zero bytes.
      readBytes(input, bytes);
      // This only applies when zero bytes were expected. A real single zero byte with size 1 is
      // kept as is.
      if (size == 0 && bytes.size() == 1 && bytes.getBuffer()[0] == 0)
      {
        // zero-length blob that looks like a zero byte

        bytes = new ByteArrayOutputBuffer(0);
      }
      // A short or long read is an error, not a partial result. For example, size 10 with 9 bytes
      // read fails with "Bytes read (9) did not match bytes expected (10)".
      if (bytes.size() != size)
      {
        throw new DataDatabaseException(
          "Bytes read ("
          + bytes.size() + ") did not match bytes expected ("
          + size + ")");
      }
      // Callers may use getBuffer() as the exact data, so the backing array must not have grown
      // past the requested size.
      if (bytes.getBuffer().length != size)
      {
        throw new DataDatabaseException(
          "Buffer length ("
          + bytes.getBuffer().length + ") did not match expected length ("
          + size + ")");
      }
    }
    else
    {
      // size unknown - read the whole thing into a dynamic buffer

      bytes = new ByteArrayOutputBuffer(0);
      // Null input also leaves this buffer empty.
      readBytes(input, bytes);

      // With an unknown size, any single zero byte is treated as an empty value, so a stored
      // one-byte array of {0} reads back as empty.
      if (bytes.size() == 1 && bytes.getBuffer()[0] == 0)
      {
        // zero-length blob that looks like a zero byte

        bytes = new ByteArrayOutputBuffer(0);
      }
    }

    // close stream

    if (input != null)
    {
      // The stream is closed only after reading is done. A close failure is still reported, even
      // though the bytes were read successfully.
      try
      {
        input.close();
      }
      catch (IOException e)
      {
        throw new DataDatabaseException(e);
      }
    }

    return bytes;
  }

  /**
   * Get binary stream.  Get an <code>InputStream</code> that can be used
   * to read a binary column from the result set.  Subclasses can
   * override this method to provide a strategy that is optimal for this
   * database.
   * @param resultSet result set to be read
   * @param index the column index containing the data
   * @return a stream of the bytes contained in the value or null if the
   * column is <code>NULL</code>
   * @exception SQLException if a database access error occurs
   * @exception DataException if the binary stream operation fails
   */
  public InputStream getBinaryStream(
    ResultSet resultSet, int index)
    throws SQLException, DataException
  {
    // return the stream
    return resultSet.getBinaryStream(index);
  }

  /**
   * Prepare binary bytes.  This method stores the given bytes into the
   * given <code>PreparedStatement</code>.  It differs from using the
   * <code>PreparedStatement</code>'s
   * <code>setBinaryStream(InputStream)</code> method in that a byte
   * array is used as the source for the stream.  If this method is
   * overridden, the subclass must also override
   * <code>writeBinaryBytes()</code> if the object will not actually be
   * written by a subsequent call to the <code>PreparedStatement</code>'s
   * <code>executeUpdate()</code> method.
   * @param statement the <code>PreparedStatement</code> on which to
   * store the bytes
   * @param index the parameter index of the bytes
   * @param bytes the bytes to write
   * @exception SQLException if a database access error occurs or due to
   * a problem reading the bytes
   * @exception DataException if the bytes cannot be prepared
   */
  public void prepareBinaryBytes(PreparedStatement statement, int index, byte[] bytes)
    throws SQLException, DataException
  {
    // A null array is passed on as a null stream. With nulls false the delegate then binds an
    // empty stream, not SQL NULL.
    InputStream stream = bytes == null ? null : new ByteArrayInputStream(bytes);
    prepareBinaryBytes(statement, index, stream, -1, false);
  }

  /**
   * Prepare binary bytes.  This method stores the given bytes into the
   * given <code>PreparedStatement</code>, using a byte array as the
   * source for the stream.
   * @param statement the <code>PreparedStatement</code> on which to
   * store the bytes
   * @param index the parameter index of the bytes
   * @param bytes the bytes to write
   * @param nulls a flag indicating whether null or empty bytes are
   * stored as <code>NULL</code>
   * @exception SQLException if a database access error occurs or due to
   * a problem reading the bytes
   * @exception DataException if the bytes cannot be prepared
   */
  public void prepareBinaryBytes(PreparedStatement statement, int index, byte[] bytes, boolean nulls)
    throws SQLException, DataException
  {
    // When nulls is true, a null or zero-length array is bound as SQL NULL.
    InputStream stream = bytes == null ? null : new ByteArrayInputStream(bytes);
    prepareBinaryBytes(statement, index, stream, -1, nulls);
  }

  /**
   * Prepare binary bytes.  This method stores the bytes from the given
   * <code>InputStream</code> into the given
   * <code>PreparedStatement</code>.  If this method is
   * overridden, the subclass must also override
   * <code>writeBinaryBytes()</code> if the object will not actually be
   * written by a subsequent call to the <code>PreparedStatement</code>'s
   * <code>executeUpdate()</code> method.
   * @param statement the <code>PreparedStatement</code> on which to
   * store the bytes
   * @param index the parameter index of the bytes
   * @param bytes the bytes to write
   * @exception SQLException if a database access error occurs or due to
   * a problem reading the bytes
   * @exception DataException if the bytes cannot be prepared
   */
  public void prepareBinaryBytes(PreparedStatement statement, int index, InputStream bytes)
    throws SQLException, DataException
  {
    prepareBinaryBytes(statement, index, bytes, -1, false);
  }

  /**
   * Prepare binary bytes.  This method stores the bytes from the given
   * <code>InputStream</code> into the given
   * <code>PreparedStatement</code>.  If this method is
   * overridden, the subclass must also override
   * <code>writeBinaryBytes()</code> if the object will not actually be
   * written by a subsequent call to the <code>PreparedStatement</code>'s
   * <code>executeUpdate()</code> method.
   * @param statement the <code>PreparedStatement</code> on which to
   * store the bytes
   * @param index the parameter index of the bytes
   * @param bytes the bytes to write
   * @param size the number of bytes to write (-1 indicates that the
   * available number of bytes should be written)
   * @exception SQLException if a database access error occurs or due to
   * a problem reading the bytes
   * @exception DataException if the bytes cannot be prepared
   */
  public void prepareBinaryBytes(PreparedStatement statement, int index, InputStream bytes, int size)
    throws SQLException, DataException
  {
    prepareBinaryBytes(statement, index, bytes, size, false);
  }

  /**
   * Prepare binary bytes.  This method stores the bytes from the given
   * <code>InputStream</code> into the given
   * <code>PreparedStatement</code>.  If this method is
   * overridden, the subclass must also override
   * <code>writeBinaryBytes()</code> if the object will not actually be
   * written by a subsequent call to the <code>PreparedStatement</code>'s
   * <code>executeUpdate()</code> method.
   * @param statement the <code>PreparedStatement</code> on which to
   * store the bytes
   * @param index the parameter index of the bytes
   * @param bytes the bytes to write
   * @param size the number of bytes to write (-1 indicates that the
   * available number of bytes should be written)
   * @param nulls a flag indicating whether null or empty bytes are
   * stored as <code>NULL</code>
   * @exception SQLException if a database access error occurs or due to
   * a problem reading the bytes
   * @exception DataException if the bytes cannot be prepared
   */
  public void prepareBinaryBytes(
    PreparedStatement statement, int index, InputStream bytes, int size, boolean nulls)
    throws SQLException, DataException
  {
    try
    {
      // Only a negative size triggers the measurement. A caller's explicit size, including 0, is
      // taken as is.
      if (size < 0 && bytes != null)
      {
        // available() is taken as the exact size of these streams

        size = bytes.available();
      }

      // When nulls is false, a value is always bound, so the column never receives SQL NULL from
      // here.
      boolean canBeEmpty = (!nulls);

      // With nulls true, a stream reported as zero length is stored as NULL rather than as an
      // empty value.
      if (canBeEmpty || (bytes != null && size != 0))
      {
        if (bytes == null)
        {
          // A null stream is replaced by an empty one, so the driver gets a real value of length 0
          // instead of a null stream.
          bytes = new ByteArrayInputStream(new byte[0]);
          size = 0;
        }
        statement.setBinaryStream(index, bytes, size);
      }
      else
      {
        // Null values are bound with the long binary type so the driver knows the column type.
        statement.setNull(index, java.sql.Types.LONGVARBINARY);
      }
    }
    catch (IOException e)
    {
      throw new DataDatabaseException(e);
    }
  }

  /**
   * Write binary bytes.  In some database systems, blobs cannot be
   * completely written using the
   * <code>PreparedStatement</code>'s <code>executeUpdate()</code>
   * method.  This method is provided if this subclass has overridden
   * <code>prepareBinaryBytes()</code> to do something other than
   * call the <code>PreparedStatement</code>'s
   * <code>setBinaryStream()</code> method.  This method uses the given
   * <code>RdbmsConnection</code> to perform the blob writing operation.
   * @param connection the connection to use to perform the blob writing
   * operation
   * @param table the table containing the bytes
   * @param key the key column name used to find the row
   * @param id the primary key value used to find the row
   * @param column the column name of the bytes
   * @param bytes the bytes to write
   * @exception SQLException if a database access error occurs
   * @exception DataException if the bytes cannot be written
   */
  public void writeBinaryBytes(
    RdbmsConnection connection,
    String table, String key, int id,
    String column, byte[] bytes)
    throws SQLException, DataException
  {
    // A null array becomes a null stream. The Oracle override then returns without writing
    // anything.
    InputStream stream = bytes == null ? null : new ByteArrayInputStream(bytes);
    writeBinaryBytes(connection, table, key, id, column, stream);
  }

  /**
   * Write versioned binary bytes.  In some database systems, blobs cannot be
   * completely written using the
   * <code>PreparedStatement</code>'s <code>executeUpdate()</code>
   * method.  This method is provided if this subclass has overridden
   * <code>prepareBinaryBytes()</code> to do something other than
   * call the <code>PreparedStatement</code>'s
   * <code>setBinaryStream()</code> method.  This method uses the given
   * <code>RdbmsConnection</code> to perform the blob writing operation.
   * @param connection the connection to use to perform the blob writing
   * operation
   * @param table the table containing the bytes
   * @param idKey the column name of the object id
   * @param versionKey the column name of the object version
   * @param id the primary key value used to find the row
   * @param version the primary key version number
   * @param column the column name of the bytes
   * @param bytes the bytes to write
   * @exception SQLException if a database access error occurs
   * @exception DataException if the bytes cannot be written
   */
  public void writeBinaryBytes(
    RdbmsConnection connection,
    String table, String idKey, String versionKey, int id, int version,
    String column, byte[] bytes)
    throws SQLException, DataException
  {
    // This converts the array and delegates like the unversioned form. A null array stays null.
    InputStream stream = bytes == null ? null : new ByteArrayInputStream(bytes);
    writeBinaryBytes(connection, table, idKey, versionKey, id, version, column, stream);
  }

  /**
   * Write binary bytes.  This method stores the bytes from the given
   * <code>InputStream</code> into the given column.
   * If this method is overridden, the subclass must also override
   * <code>prepareBinaryBytes()</code> if the object will not actually be
   * written by a subsequent call to the <code>PreparedStatement</code>'s
   * <code>executeUpdate()</code> method.  This method uses the given
   * <code>RdbmsConnection</code> to perform the blob writing operation.
   * @param connection the connection to use to perform the blob writing
   * operation
   * @param table the table containing the bytes
   * @param key the key column name used to find the row
   * @param id the primary key value used to find the row
   * @param column the column name of the bytes
   * @param bytes the bytes to write
   * @exception SQLException if a database access error occurs or due to
   * a problem reading the bytes
   * @exception DataException if the bytes cannot be written
   */
  public void writeBinaryBytes(
    RdbmsConnection connection,
    String table, String key, int id,
    String column, InputStream bytes)
    throws SQLException, DataException
  {
    // delegate to the versioned form with no version key and a -1 version

    writeBinaryBytes(connection, table, key, (String)null, id, -1, column, bytes);
  }

  /**
   * Write binary bytes.  This method stores the bytes from the given
   * <code>InputStream</code> into the given column.
   * If this method is overridden, the subclass must also override
   * <code>prepareBinaryBytes()</code> if the object will not actually be
   * written by a subsequent call to the <code>PreparedStatement</code>'s
   * <code>executeUpdate()</code> method.  This method uses the given
   * <code>RdbmsConnection</code> to perform the blob writing operation.
   * The default implementation does nothing.
   * @param connection the connection to use to perform the blob writing
   * operation
   * @param table the table containing the bytes
   * @param idKey the object id column name
   * @param versionKey the version number column name, or null
   * @param id the primary key object id value used to find the row
   * @param version the primary key version number used to find the row
   * @param column the column name of the bytes
   * @param bytes the bytes to write
   * @exception SQLException if a database access error occurs or due to
   * a problem reading the bytes
   * @exception DataException if the bytes cannot be written
   */
  public void writeBinaryBytes(
    RdbmsConnection connection,
    String table, String idKey, String versionKey, int id, int version,
    String column, InputStream bytes)
    throws SQLException, DataException
  {
  }


  // -------------------------------------------------------------------
  // Text management
  // -------------------------------------------------------------------

  /**
   * Read long text.  This method returns the String contained in the
   * given column of this result set.
   * @param resultSet result set to be read
   * @param index the column index containing the data
   * @return a String containing the string contained in the value or
   * a zero-length string if the column is <code>NULL</code> or a single
   * space
   * @exception SQLException if a database access error occurs
   * @exception DataException if the character stream operation fails
   */
  public String getLongText(
    ResultSet resultSet, int index)
    throws SQLException, DataException
  {
    // get string

    String text = resultSet.getString(index);

    // A NULL column and a single space both read back as an empty string. This mirrors
    // prepareLongText(), which stores empty text as one space.
    if (text == null || (text.length() == 1 && text.charAt(0) == ' '))
    {
      text = "";
    }

    return text;
  }

  /**
   * Store long text.  This method stores the given text into the
   * given <code>PreparedStatement</code>.
   * @param statement the <code>PreparedStatement</code> on which to
   * store the text
   * @param index the parameter index of the text
   * @param text the text to write
   * @exception SQLException if a database access error occurs
   * @exception DataException if the text cannot be prepared
   */
  public void prepareLongText(PreparedStatement statement, int index, String text)
    throws SQLException, DataException
  {
    prepareLongText(statement, index, text, false);
  }

  /**
   * Store long text.  This method stores the given text into the
   * given <code>PreparedStatement</code>.
   * @param statement the <code>PreparedStatement</code> on which to
   * store the text
   * @param index the parameter index of the text
   * @param text the text to write
   * @param nulls a flag indicating whether null or zero-length text is
   * stored as <code>NULL</code>
   * @exception SQLException if a database access error occurs
   * @exception DataException if the text cannot be prepared
   */
  public void prepareLongText(PreparedStatement statement, int index, String text, boolean nulls)
    throws SQLException, DataException
  {
    // When nulls is true, empty and null text are stored as NULL. When it is false, they are
    // stored as a space.
    if (nulls && (text == null || text.length() == 0))
    {
      statement.setNull(index, java.sql.Types.LONGVARCHAR);
    }
    else
    {
      if (text == null || text.length() == 0)
      {
        // empty text is stored as a single space (read back as empty)

        text = " ";
      }
      // Text that is exactly one space is stored unchanged and reads back as empty. The two cannot
      // be told apart after a round trip.
      statement.setString(index, text);
    }
  }

  /**
   * Store long text.  This method uses the given
   * <code>RdbmsConnection</code> to perform the text writing operation.
   * @param connection the connection to use to perform the writing
   * operation
   * @param table the table containing the text
   * @param key the key column name used to find the row
   * @param id the primary key value used to find the row
   * @param column the column name of the text
   * @param text the text to write
   * @exception SQLException if a database access error occurs
   * @exception DataException if the text cannot be written
   */
  public void writeLongText(
    RdbmsConnection connection,
    String table, String key, int id,
    String column, String text)
    throws SQLException, DataException
  {
    // delegate to the versioned form with no version key and a -1 version

    writeLongText(connection, table, key, (String)null, id, -1, column, text);
  }

  /**
   * Store long text.  This method uses the given
   * <code>RdbmsConnection</code> to perform the text writing operation.
   * The default implementation does nothing.
   * @param connection the connection to use to perform the writing
   * operation
   * @param table the table containing the text
   * @param idKey the object id column name
   * @param versionKey the version number column name, or null
   * @param id the primary key object id value used to find the row
   * @param version the primary key version number used to find the row
   * @param column the column name of the text
   * @param text the text to write
   * @exception SQLException if a database access error occurs
   * @exception DataException if the text cannot be written
   */
  public void writeLongText(
    RdbmsConnection connection,
    String table, String idKey, String versionKey, int id, int version,
    String column, String text)
    throws SQLException, DataException
  {
  }


  // -------------------------------------------------------------------
  // Implementation
  // -------------------------------------------------------------------

  /**
   * Read bytes from a binary stream.
   * @exception DataException if the binary stream operation fails
   */
  protected void readBytes(
    InputStream input, ByteArrayOutputStream bytes)
    throws DataException
  {
    try
    {
      // A null stream copies nothing, so the target keeps whatever it already held.
      if (input != null)
      {
        Streams.copy(input, bytes);
      }
    }
    catch (IOException e)
    {
      // Copy failures are wrapped so callers only see DataException.
      throw new DataDatabaseException(e);
    }
  }


}
