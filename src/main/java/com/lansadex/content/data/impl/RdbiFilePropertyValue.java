/*
 * Wraps a DbFile record as a file property value whose bytes live in a file-contents object
 * created through the site's RdbmsContentItems. Reads go through openInputStream. Writes either
 * open an output stream, which creates empty contents on first use, or replace the contents by
 * inserting new ones from a stream or data source. When the other side is also an
 * RdbiFilePropertyValue, its contents object is handed to insertFileContents instead of copying
 * bytes. Errors are converted between DataException and IOException so each public signature is
 * kept.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.FileData;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.data.error.DataIOException;
import com.lansadex.content.rdbms.DbFile;
import com.lansadex.content.rdbms.RdbmsContentItems;
import com.lansadex.util.DataSink;
import com.lansadex.util.DataSource;
import com.lansadex.util.StreamSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RdbiFilePropertyValue implements FilePropertyValue {

  public RdbiFilePropertyValue(OwningSite owner) {
    this(owner, new DbFile());
  }

  public RdbiFilePropertyValue(OwningSite owner, DbFile dbFile) {
    this.dbFile = dbFile;
    this.owner = owner;
    // Caches the content-items API once, so every later insert goes to the owner's database.
    this.rdbmsContentItems = owner.getRdbmsApi().getContentItems();
  }

  /**
   * Returns null while hasContents is false, including when contents exist but report a negative
   * size.
   */
  public String getUUID() {
    return hasContents() ? dbFile.fileContents.getUUID() : null;
  }

  public String getName() {
    return dbFile.fileName;
  }

  public void setName(String newName) {
    dbFile.fileName = newName;
  }

  /**
   * A missing contents object or a negative size both give 0.
   */
  public long getSize() {
    return hasContents() ? dbFile.fileContents.getFileSize() : 0L;
  }

  public long getInputSize() throws IOException {
    return getSize();
  }

  public InputStream openInputStream() throws IOException {
    if (dbFile.fileContents == null)
      throw new FileNotFoundException();
    else
      return dbFile.fileContents.openInputStream();
  }

  /**
   * Creates empty contents by inserting from a null source if none exist yet. A
   * DataFileIOException is unwrapped to its underlying IO cause. Any other DataException is
   * wrapped in a DataIOException so it can pass through the IOException signature.
   */
  public OutputStream openOutputStream(long fileSize,
      boolean append) throws IOException {
    try {
      if (dbFile.fileContents == null)
        dbFile.fileContents = rdbmsContentItems.insertFileContents(null);

      return dbFile.fileContents.openOutputStream(fileSize,
          append);
    } catch (DataFileIOException e) {
      throw (IOException) e.getCause();
    } catch (DataException e) {
      throw new DataIOException(e);
    }
  }

  public InputStream getContents() throws DataException {
    try {
      return openInputStream();
    } catch (IOException e) {
      throw new DataFileIOException(e);
    }
  }

  public void getContents(OutputStream sink) throws DataException {
    if (sink == null) {
      throw new NullPointerException("sink is null");
    }
    FileData.copy(this, sink);
  }

  /**
   * If the sink is another file property value, the sink takes over this value's contents object
   * through setContents(DataSource) instead of a byte copy.
   */
  public void getContents(DataSink sink) throws DataException {
    if (sink == null) {
      throw new NullPointerException("sink is null");
    }

    if (sink instanceof RdbiFilePropertyValue) {
      // Delegate to be able to use UUID sharing
      RdbiFilePropertyValue filePropertyValue = (RdbiFilePropertyValue) sink;
      filePropertyValue.setContents(this);
    } else
      FileData.copy(this, sink);
  }

  /**
   * Reverses the wrapping done in openOutputStream: a DataIOException yields its original
   * DataException, and other IO failures become DataFileIOException.
   */
  public OutputStream setContents(long fileSize) throws DataException {
    try {
      return openOutputStream(fileSize, false);
    } catch (DataIOException e) {
      DataException cause = e.<DataException> getDataException();
      throw cause;
    } catch (IOException e) {
      throw new DataFileIOException(e);
    }
  }

  /**
   * Always replaces the current contents object with a newly inserted one read from the stream.
   */
  public void setContents(InputStream source, long length) throws DataException {
    if (source == null) { throw new NullPointerException("source is null"); }

    dbFile.fileContents = rdbmsContentItems.insertFileContents(new StreamSource(
        source, length));
  }

  /**
   * When the source is another file property value with contents, its contents object becomes the
   * source. If it has none, the wrapper itself is passed on as the source.
   */
  public void setContents(DataSource source) throws DataException {
    if (source == null) { throw new NullPointerException("source is null"); }

    // Check for UUID sharing
    if (source instanceof RdbiFilePropertyValue) {
      RdbiFilePropertyValue filePropertyValue = (RdbiFilePropertyValue) source;
      if (filePropertyValue.dbFile.fileContents != null) source = filePropertyValue.dbFile.fileContents;
    }

    dbFile.fileContents = rdbmsContentItems.insertFileContents(source);
  }

  /**
   * Requires a contents object whose size is zero or more, so an empty file still counts as having
   * contents.
   */
  public boolean hasContents() {
    return dbFile.fileContents != null && dbFile.fileContents.getFileSize() >= 0;
  }

  public String getFilePath() {
    return dbFile.fileContents == null ? null : dbFile.fileContents.getFilePath();
  }

  /**
   * Compares only the DbFile records; the owner and the contents API play no part.
   */
  public boolean equals(Object o) {
    if (!(o instanceof RdbiFilePropertyValue)) { return false; }

    DbFile modDbFile = ((RdbiFilePropertyValue) o).getDbFile();
    return this.dbFile.equals(modDbFile);
  }

  public int hashCode() {
    return this.dbFile.hashCode();
  }

  public DbFile getDbFile() {
    return dbFile;
  }

  private OwningSite owner;
  private DbFile dbFile;
  private final RdbmsContentItems rdbmsContentItems;

}
