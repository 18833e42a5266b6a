package com.lansadex.content.rdbms;

/**
 * Indicates the possible return types for the different data access objects
 * exposed by Rdbms classes.
 */
public interface RdbmsType
  {
  /**
   * Every data access object exposes the RdbmsApi it belongs to.
   */
  public RdbmsApi getApi();
  }
