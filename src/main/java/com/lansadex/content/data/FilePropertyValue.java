package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.util.DataSink;
import com.lansadex.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * File data, fetchable and storeable.
 *
 */
public interface FilePropertyValue extends DataSource, DataSink {
  /**
   * Gets the file's UUID. This is the primary key for the file.
   * 
   * @return the file's UUID
   */
  public String getUUID();

  /**
   * @see #setName(String)
   */
  public String getName();

  /**
   * Sets the file's name. This name is the logical name of the file.
   * 
   * @param pName logical name of the file
   */
  public void setName(String pName);

  /**
   * Gets the size in bytes of the data.
   * 
   * @return the total size of the data
   */
  public long getSize();

  /**
   * Tells whether contents have been set/stored
   * 
   * @return whether contents have been set/stored
   */
  public boolean hasContents();

  /**
   * Gets the data as an input stream.
   * @throws DataException
   */
  public InputStream getContents() throws DataException;

  /**
   * Gets the content out an the output stream.
   * 
   * @param pDst
   * @throws DataException
   */
  public void getContents(OutputStream pDst) throws DataException;

  /**
   * Gets the content out an the data sink
   * 
   * @param pSink DataSink to write the content out to
   * @throws DataException
   */
  public void getContents(DataSink pSink) throws DataException;

  /**
   * Gets an OuputStream to write to which replaces the contents of this data
   * value
   * 
   * @param pSize size of the new contents
   * @throws DataException
   */
  public OutputStream setContents(long pSize) throws DataException;

  /**
   * Replaces the contents of this data value with these contents.
   * 
   * @param pSrc
   * @param pSize maximum number of bytes to read from pSrc
   * @throws DataException
   */
  public void setContents(InputStream pSrc, long pSize) throws DataException;

  /**
   * Replaces the contents of this data value with these contents.
   * 
   * @param pSrc src to copy
   * @throws DataException
   */
  public void setContents(DataSource pSrc) throws DataException;

  /**
   * Gets the file path
   */
  public String getFilePath();

  /**
   * Tells whether two file objects represent the same file.
   * 
   * @param pOther object to compare to
   * @return whether two objects represent the same file
   */
  public boolean equals(Object pOther);

  /**
   * Gets a hash code to help with equals behaviour.
   */
  public int hashCode();
}
