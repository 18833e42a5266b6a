package com.lansadex.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * DataSink is used to provide a uniform mechanism for transferring data to
 * objects which implement a common protocol, while ignoring the
 * implementation details of the destination.
 *  
 */
public interface DataSink
{
  /**
   * Opens an OutputStream that generic software can use to write data of the
   * specified size value to a provided sink. If a size value of -1 is given,
   * it may be assumed that the actual size of the data to be copied is
   * unknown.
   * 
   * @param expectedDataSize
   *          the expected size of the data that will be written, or -1 if
   *          unknown
   * @param append
   *          whether data should be appended to the sink or a new sink
   *          created (equivalent to overwriting an existing file)
   * 
   * @return an open OutputStream
   * 
   * @throws IOException
   *           if an I/O error has occurred
   */
  public OutputStream openOutputStream( long expectedDataSize, boolean append ) throws IOException;
}
