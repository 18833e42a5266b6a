package com.lansadex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * DataSource enables uniform transfer of data from objects implementing a
 * common interface, while ignoring the implementation details of the origin.
 *  
 */
public interface DataSource
{
  /**
   * Opens an InputStream that generic software can use to retrieve the data
   * encapsulated by this object.
   * 
   * @return an open InputStream
   * @throws IOException
   *           if an I/O error has occurred
   */
  public InputStream openInputStream() throws IOException;

  /**
   * Returns the actual size of the byte stream this object may be expected to
   * return, or -1 if the size is unknown.
   * 
   * @return the size of the input stream returned from the DataSource
   * 
   * @throws IOException
   *           if an I/O error has occurred
   */
  public long getInputSize() throws IOException;
}
