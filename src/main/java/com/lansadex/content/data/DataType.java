package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

/**
 * Extends Unique, so every data type also has a unique id.
 */
public interface DataType extends Unique {
  /**
   * Gets the database key for the type.
   *
   * @return A <code>String</code> that represents the type key.
   *
   * @throws DataException
   */

  public String getTypeKey ()
    throws DataException;
}
