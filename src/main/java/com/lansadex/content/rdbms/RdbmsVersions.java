package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.List;

/**
 * Denotes data access for Version objects (retrieve all DbVersion
 * values for a given DbContentItem object).
 * 
 */
public interface RdbmsVersions
  extends RdbmsContent
  {
  /**
   * Returns every version of the given content item.
   */
  public List selectAllVersions(int id)
    throws DataException;
  }
