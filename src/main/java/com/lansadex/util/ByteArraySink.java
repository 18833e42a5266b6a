package com.lansadex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ByteArraySink is a DataSink that accumulates input bytes into an internal
 * buffer.
 *  
 */
public class ByteArraySink implements DataSink
{
  /**
   * Constructs a new ByteArraySink
   *  
   */
  public ByteArraySink()
  {
  }

  /**
   * @see DataSink#openOutputStream
   */
  public OutputStream openOutputStream( long expectedDataSize, boolean append ) throws IOException
  {
    // -1 means unknown; larger sizes cannot fit in a single byte array.
    if ( expectedDataSize < -1 || expectedDataSize > Integer.MAX_VALUE )
      throw new IllegalArgumentException( "Invalid size value: " + expectedDataSize );
    // Append reuses the current stream, while replace starts a new one sized by the expected data.
    // getBytes returns only what the latest stream holds.
    return ( append == false ) ? this.stream = new ByteArrayOutputStream( (int) ( ( expectedDataSize < 0 ) ? 0
        : expectedDataSize ) ) : this.stream;
  }

  /**
   * Returns an array of bytes of all the data that was successfully copied
   * into this sink.
   * 
   * @return a byte[] containing the accumulated output bytes.
   */
  public byte[] getBytes()
  {
    return stream.toByteArray();
  }

  private ByteArrayOutputStream stream = new ByteArrayOutputStream();
}
