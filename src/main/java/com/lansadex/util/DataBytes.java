package com.lansadex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DataBytes is a collection of static methods for copying bytes between sources
 * and sinks that implement the simple com.lansadex.util.DataSource and
 * com.lansadex.util.DataSink interfaces.
 * <p>
 * The copy method(s) return a long value indicating the total number of bytes
 * copied.
 */
public class DataBytes
{
  /**
   * Copies all bytes from an arbitrary DataSource to a DataSink. A long
   * value is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the DataSource to retrieve bytes from.
   * @param sink
   *          the DataSink to copy bytes to.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( DataSource source, DataSink sink ) throws IOException
  {
    // The reported size bounds the copy; a source that reports -1 is copied to end of stream.
    return copy( source, source.getInputSize(), sink, false );
  }

  /**
   * Copies N bytes from an arbitrary DataSource to a DataSink. A long value
   * is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the DataSource to retrieve bytes from.
   * @param count
   *          the maximum number of bytes to copy.
   * @param sink
   *          the DataSink to copy bytes to.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( DataSource source, long count, DataSink sink ) throws IOException
  {
    return copy( source, count, sink, false );
  }

  /**
   * Copies all bytes from an arbitrary DataSource to a DataSink. A long
   * value is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the DataSource to retrieve bytes from.
   * @param sink
   *          the DataSink to copy bytes to.
   * @param append
   *          passed to the sink to request appending rather than replacing
   *          its content.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( DataSource source, DataSink sink, boolean append ) throws IOException
  {
    return copy( source, -1, sink, append );
  }

  /**
   * Copies N bytes from an arbitrary DataSource to a DataSink. A long value
   * is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the DataSource to retrieve bytes from.
   * @param count
   *          the maximum number of bytes to copy, or -1 to use the size
   *          reported by the source.
   * @param sink
   *          the DataSink to copy bytes to.
   * @param append
   *          passed to the sink to request appending rather than replacing
   *          its content.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( DataSource source, long count, DataSink sink, boolean append )
      throws IOException
  {
    // The stream is opened before the try, so a failure to open leaves nothing to close; once
    // open, it is closed even if the copy fails.
    InputStream sis = source.openInputStream();
    try
    {
      // -1 is replaced by the source's reported size, which may itself be -1, meaning copy until
      // end of stream.
      return copy( sis, count == -1 ? source.getInputSize() : count, sink, append );
    }
    finally
    {
      sis.close();
    }
  }

  /**
   * Copies all bytes from an arbitrary InputStream to a DataSink. A long
   * value is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the InputStream to retrieve bytes from.
   * @param sink
   *          the DataSink to copy bytes to.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( InputStream source, DataSink sink ) throws IOException
  {
    return copy( source, -1, sink, false );
  }

  /**
   * Copies N bytes from an arbitrary InputStream to a DataSink. A long value
   * is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the InputStream to retrieve bytes from.
   * @param count
   *          the maximum number of bytes to copy.
   * @param sink
   *          the DataSink to copy bytes to.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( InputStream source, long count, DataSink sink ) throws IOException
  {
    return copy( source, count, sink, false );
  }

  /**
   * Copies all bytes from an arbitrary InputStream to a DataSink. A long
   * value is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the InputStream to retrieve bytes from.
   * @param sink
   *          the DataSink to copy bytes to.
   * @param append
   *          passed to the sink to request appending rather than replacing
   *          its content.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( InputStream source, DataSink sink, boolean append ) throws IOException
  {
    return copy( source, -1, sink, append );
  }

  /**
   * Copies N bytes from an arbitrary InputStream to a DataSink. A long value
   * is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the InputStream to retrieve bytes from.
   * @param count
   *          the maximum number of bytes to copy.
   * @param sink
   *          the DataSink to copy bytes to.
   * @param append
   *          passed to the sink to request appending rather than replacing
   *          its content.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( InputStream source, long count, DataSink sink, boolean append )
      throws IOException
  {
    // The count is passed to the sink as a size hint; for ByteArraySink, values below -1 or above
    // Integer.MAX_VALUE are rejected here.
    OutputStream sos = sink.openOutputStream( count, append );
    try
    {
      long result = copy( source, count, sos );
      // Flush happens before close and only on success, so a failure skips the flush but still
      // closes the stream.
      sos.flush();
      return result;
    }
    finally
    {
      sos.close();
    }
  }

  /**
   * Copies all bytes from an arbitrary DataSource to an OutputStream. A long
   * value is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the DataSource to retrieve bytes from.
   * @param sink
   *          the OutputStream to copy bytes to.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( DataSource source, OutputStream sink ) throws IOException
  {
    return copy( source, -1, sink );
  }

  /**
   * Copies N bytes from an arbitrary DataSource to an OutputStream. A long
   * value is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the DataSource to retrieve bytes from.
   * @param count
   *          the maximum number of bytes to copy, or -1 to use the size
   *          reported by the source.
   * 
   * @param sink
   *          the OutputStream to copy bytes to.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( DataSource source, long count, OutputStream sink ) throws IOException
  {
    InputStream sis = source.openInputStream();
    try
    {
      return copy( sis, count == -1 ? source.getInputSize() : count, sink );
    }
    finally
    {
      sis.close();
    }
  }

  /**
   * Copies all bytes from an arbitrary InputStream to an OutputStream. A long
   * value is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the InputStream to retrieve bytes from.
   * @param sink
   *          the OutputStream to copy bytes to.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( InputStream source, OutputStream sink ) throws IOException
  {
    long total = 0;
    byte[] buffer = new byte[BUFFER_SIZE];
    while ( true )
    {
      // available() only sizes the read; 0 or a value larger than the buffer falls back to the
      // full buffer. The loop ends only when read returns -1.
      int btr = source.available();
      if ( btr <= 0 || btr > BUFFER_SIZE ) btr = BUFFER_SIZE;
      int br = source.read( buffer, 0, btr );
      if ( br < 0 ) break;
      sink.write( buffer, 0, br );
      total += br;
    }
    return total;
  }

  /**
   * Copies N bytes from an arbitrary InputStream to an OutputStream. A long
   * value is always returned indicating the total number of bytes copied.
   * 
   * @param source
   *          the InputStream to retrieve bytes from.
   * @param count
   *          the maximum number of bytes to copy, or -1 to copy all bytes.
   * @param sink
   *          the OutputStream to copy bytes to.
   * 
   * @return the total number of bytes copied
   * 
   * @exception IOException
   * @exception IllegalArgumentException
   */
  public static long copy( InputStream source, long count, OutputStream sink ) throws IOException
  {
    // Any count below -1 is rejected; 0 copies nothing and returns 0.
    if ( count == -1 ) return copy( source, sink );
    if ( count < -1 ) throw new IllegalArgumentException( "Invalid count value: " + count );

    long total = 0;
    byte[] buffer = new byte[BUFFER_SIZE];
    while ( true )
    {
      long sbr = count - total;
      if ( sbr == 0 ) break;
      int btr = source.available();
      if ( btr <= 0 || btr > BUFFER_SIZE ) btr = BUFFER_SIZE;
      // The read never goes past the remaining count. Example: count 40000 reads 32768 and then
      // 7232.
      if ( btr > sbr ) btr = (int) sbr;
      int br = source.read( buffer, 0, btr );
      // Early end of stream returns fewer bytes than count without any error.
      if ( br < 0 ) break;
      sink.write( buffer, 0, br );
      total += br;
    }
    return total;
  }

  private static final int BUFFER_SIZE = 32768;
}
