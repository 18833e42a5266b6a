package com.lansadex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ByteArraySource is a DataSource that reads from a byte array.
 *  
 */
public class ByteArraySource implements DataSource
{
  public ByteArraySource( byte[] bytes )
  {
    // The array is kept, not copied, so later changes to it show in streams opened afterwards.
    // Each stream starts from the beginning.
    this.bytes = bytes;
  }

  /**
   * @see DataSource#openInputStream
   */
  public InputStream openInputStream() throws IOException
  {
    return new ByteArrayInputStream( this.bytes );
  }

  /**
   * @see DataSource#getInputSize
   */
  public long getInputSize() throws IOException
  {
    return this.bytes.length;
  }

  private final byte[] bytes;
}
