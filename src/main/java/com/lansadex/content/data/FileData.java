/*
 * Copies bytes from a DataSource or an InputStream of known size into a DataSink or an
 * OutputStream, turning I/O failures into DataException. When the sink is an
 * RdbiFilePropertyValue, the copy is handed to that object's setContents instead of streaming
 * through DataBytes.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.data.error.DataIOException;
import com.lansadex.content.data.impl.RdbiFilePropertyValue;
import com.lansadex.util.DataBytes;
import com.lansadex.util.DataSink;
import com.lansadex.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileData {
  static public void copy(DataSource pSrc, DataSink pDst) throws DataException {
    // The database-backed value takes the whole source through setContents, so this path needs no
    // I/O exception mapping.
    if (pDst instanceof RdbiFilePropertyValue) {
      ((RdbiFilePropertyValue) pDst).setContents(pSrc);
    }
    else {
      try {
        DataBytes.copy(pSrc, pDst);
      }
      catch (DataIOException ex) {
        throw ex.getDataException();
      }
      catch (IOException ex) {
        throw new DataFileIOException(ex);
      }
    }
  }

  /**
   * Same dispatch as the DataSource form, for a raw stream whose size is passed separately.
   */
  static public void copy(InputStream pSrc, long pSrcSize, DataSink pDst) throws DataException {
    if (pDst instanceof RdbiFilePropertyValue) {
      ((RdbiFilePropertyValue) pDst).setContents(pSrc, pSrcSize);
    }
    else {
      try {
        DataBytes.copy(pSrc, pSrcSize, pDst);
      }
      catch (DataIOException ex) {
        throw ex.getDataException();
      }
      catch (IOException ex) {
        throw new DataFileIOException(ex);
      }
    }
  }

  /**
   * OutputStream targets always stream through DataBytes, with the same exception mapping.
   */
  static public void copy(DataSource pSrc, OutputStream pDst) throws DataException {
    try {
      DataBytes.copy(pSrc, pDst);
    }
    catch (DataIOException ex) {
      throw ex.getDataException();
    }
    catch (IOException ex) {
      throw new DataFileIOException(ex);
    }
  }

  static public void copy(InputStream pSrc, long pSrcSize, OutputStream pDst) throws DataException {
    try {
      DataBytes.copy(pSrc, pSrcSize, pDst);
    }
    catch (DataIOException ex) {
      throw ex.getDataException();
    }
    catch (IOException ex) {
      throw new DataFileIOException(ex);
    }
  }
}
