package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.List;

/**
 * Denotes data access for VersionEvent objects (retrieve all DbVersionEvent
 * values for a given DbContentItem object).
 * 
 */
public interface RdbmsVersionEvents
  extends RdbmsContent
  {
  /**
   * Needs both the content item id and a version id.
   */
  public List selectAllVersionEvents(int contentItemId,int versionId)
    throws DataException;
  }
