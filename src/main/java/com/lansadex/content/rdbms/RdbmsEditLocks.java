package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

/**
 * Denotes data access classes for edit locks.
 */
public interface RdbmsEditLocks
  extends RdbmsContent
  {

  /**
   * Returns the edit lock data for the given content item, or <code>null
   * </code> if the content item is not currently locked.
   * @param id the id of a content item
   * @return the edit lock data
   * @throws DataException an error occurred
   */
  public DbEditLocks find(int id)
    throws DataException;

  /**
   * Update whether or not the item is locked, and the user who locked it, 
   * if the item is locked.
   * @param item The edit lock to update
   * @throws DataException an error occurred
   */
  public boolean update(DbEditLocks item)
    throws DataException;

  
  /**
   * Drops the edit lock on the given content item, whoever holds it.
   */
  public void revoke(int contentItemId)
    throws DataException;  

  /**
   * Get the AccountUser of the editor who placed a lock on the item. If 
   * item unlocked, returns null.  
   * @param contentItemId the id of a content item
   * @throws DataException an error occurred
   */
  public DbAccountUser selectEditor(int contentItemId)
    throws DataException;

  /**
   * Deletes all edit locks
   */
  public void deleteAll()
    throws DataException;
  }
