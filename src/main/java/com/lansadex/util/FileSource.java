package com.lansadex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileSource is a DataSource implementation backed by an arbitrary File.
 *  
 */
public class FileSource implements DataSource
{
  /**
   * Constructs a FileSource encapsulating the provided File instance.
   * 
   * @param file
   *          the File to encapsulate
   */
  public FileSource( File file )
  {
    // Rejects null here rather than failing later when the stream is opened.
    if ( file == null ) throw new IllegalArgumentException( "file is null" );
    this.file = file;
  }

  /**
   * Constructs a FileSource encapsulating a File created from the provided
   * path String.
   * 
   * @param name
   *          the pathname of the File to encapsulate
   */
  public FileSource( String name )
  {
    this.file = new File( name );
  }

  /**
   * @see DataSource#openInputStream
   */
  public InputStream openInputStream() throws IOException
  {
    return new FileInputStream( this.file );
  }

  /**
   * @see DataSource#getInputSize
   */
  public long getInputSize() throws IOException
  {
    // File.length returns 0 for a missing file, not -1, so the size can be wrong until
    // openInputStream throws.
    return this.file.length();
  }

  /**
   * Returns the wrapped File.
   * 
   * @return the encapsulated File
   */
  public File getFile()
  {
    return this.file;
  }

  private final File file;
}
