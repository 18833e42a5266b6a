package com.lansadex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * FileSink is a DataSink implementation backed by an arbitrary File.
 *  
 */
public class FileSink implements DataSink
{
  /**
   * Constructs a FileSink encapsulating the provided File instance.
   * 
   * @param file
   *          the File to encapsulate
   */
  public FileSink( File file )
  {
    // The String constructor has no null check; new File throws on a null name.
    if ( file == null ) throw new IllegalArgumentException( "file is null" );
    this.file = file;
  }

  /**
   * Constructs a FileSink encapsulating a File created from the provided path
   * String.
   * 
   * @param name
   *          the pathname of the File to encapsulate
   */
  public FileSink( String name )
  {
    this.file = new File( name );
  }

  /**
   * @see DataSink#openOutputStream
   */
  public OutputStream openOutputStream( long expectedDataSize, boolean append ) throws IOException
  {
    // The expected size is ignored. append=false truncates an existing file, and the file is
    // created if missing.
    return new FileOutputStream( file.getPath(), append );
  }

  /**
   * Returns the wrapped File.
   * 
   * @return the encapsulated File
   */
  public File getFile()
  {
    return file;
  }

  private final File file;
}
