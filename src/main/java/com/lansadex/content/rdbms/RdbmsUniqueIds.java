package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

/**
 * Denotes data access for generation of unique identifiers.
 */
public interface RdbmsUniqueIds
  extends RdbmsContent
  {
  /**
   * Returns the next number in the id sequence.
   *
   * @return the next number in the id sequence
   * @throws DataException a database error occurred
   */
  public int nextId()
    throws DataException;
  }
