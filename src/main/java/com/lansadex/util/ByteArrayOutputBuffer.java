package com.lansadex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A ByteArrayOutputStream that exposes the raw byte[] buffer containing the
 * accumulated bytes so that no additional buffer copy is necessary to
 * retrieve the accumulated bytes. This class also includes a constructor
 * that accepts a DataSource argument, copies the bytes from the source and
 * sets the initial buffer size based on the length of the source content.
 */
public class ByteArrayOutputBuffer extends ByteArrayOutputStream
{
  /**
   * Constructs a new ByteArrayOutputBuffer
   *  
   */
  public ByteArrayOutputBuffer()
  {
    super();
  }

  /**
   * Constructs a new ByteArrayOutputBuffer
   * 
   * @param size
   *          initial buffer size
   */
  public ByteArrayOutputBuffer( int size )
  {
    super( size );
  }

  /**
   * Constructs a new ByteArrayOutputBuffer, reads bytes from source and
   * defines an initial buffer size based on DataSource.getInputSize().
   * 
   * @param source
   *          The DataSource from which to retrieve input
   * 
   * @throws IOException
   */
  public ByteArrayOutputBuffer( DataSource source ) throws IOException
  {
    // A negative (unknown) size becomes an initial capacity of 0, and the buffer grows as bytes
    // arrive. A size above Integer.MAX_VALUE is truncated by the cast.
    super( (int) ( ( source.getInputSize() < 0 ) ? 0 : source.getInputSize() ) );
    // Copying runs inside the constructor, so a failed read leaves no object behind.
    DataBytes.copy( source, new StreamSink( this ) );
  }

  /**
   * Returns a reference to the internal byte[] buffer containing the current
   * accumulated output bytes. This buffer may be longer than the current
   * length of the stream. Use ByteArrayOutputStream.size() to determine the
   * number of valid bytes in the buffer.
   * 
   * @return the current accumulated output byte[] buffer
   * 
   * @see ByteArrayOutputStream#size
   */
  public byte[] getBuffer()
  {
    // Bytes past size() are stale or unused, and later writes may replace this array, so it is
    // valid only until the next write.
    return buf;
  }
}
