package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;
import com.lansadex.util.DataSink;
import com.lansadex.util.DataSource;

/**
 * Denotes the interface used to transfer file content objects to and from
 * the data access tier.
 */
public interface RdbmsFileContents
  extends DataSource, DataSink
  {

  /**
   * Returns the unique ID of the file contents. 
   * @return the file content ID
   */
  public int getFileId();
  
  /**
   * A second identifier for the same file contents, in addition to the integer file id.
   */
  public String getUUID();
  /**
   * Returns the size of the file contents, in bytes.
   * @return the file size
   */
  public long getFileSize();

  /**
   * Returns the file location (URL - remember to encode it).
   * @return the file location
   */
  public String getFilePath();
  
  

  /**
   * Checks whether the stored file is actually present.
   */
  public boolean testExistence()
    throws DataException;
  }
