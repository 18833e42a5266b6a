/*
 * Adds nothing to TempFile and only passes the given file to its constructor.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.util.file.TempFile;

import java.io.File;

public class TempContentFile extends TempFile
{
  public TempContentFile(File file)
  {
    super(file);
  }
}
