package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.List;

/**
 * Exposes the query api for search index failure entries.
 */
public interface RdbmsSearchIndexFailures
  extends RdbmsContent
  {

  /**
   * Deletes the search index failure for the given index engine and document.
   */ 
  public void deleteSearchIndexFailure(String indexEngine, String documentId)
    throws DataException;

  /**
   * Both the index engine and the document id identify a failure entry.
   */
  public DbSearchIndexFailure selectSearchIndexFailure(String indexEngine, String documentId) 
    throws DataException;

  /**
   * Returns a list of the entries it deleted.
   */
  public List deleteAllSearchIndexFailure()
    throws DataException;
  
  /**
   * Counts the search index failures currently recorded.
   */
  public int getNumSearchIndexFailure()
    throws DataException;
  }
