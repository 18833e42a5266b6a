/*
 * Tracks whether an object's data is stored, new, being restored or deleted, and maps read, write
 * and delete to the matching Storable database calls. Every operation refuses a deleted object
 * with DataDeletedException. When a stored object reports not found, evaluate asks the database
 * whether it still exists and marks it deleted if it does not.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.error.DataDeletedException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;

final class EditPersister {

  public EditPersister(Storable object, boolean persistent, boolean restoring) {
    // Restoring applies only to an object that is not yet stored.
    if (persistent && restoring) {
      throw new IllegalArgumentException("persistent and restoring are both true");
    }
    this.object = object;
    this.persistent = persistent;
    this.restoring = restoring;
  }


  //--------------------------------------------------------
  // TRANSFORMS
  //--------------------------------------------------------

  public void read() throws DataException {
    checkNotDeleted();
    try {
      if (persistent) {
        object.dbSelect();
      }
      else {
        // An object that was never stored has no row to select, so dbErase is called instead.
        object.dbErase();
      }
    }
    catch(DataNotFoundException x) {
      throw evaluate(x);
    }
  }

  public void write() throws DataException {
    checkNotDeleted();
    try {
      if (persistent) {
        object.dbUpdate();
      }
      else {
        // A restore happens once: the first write restores, then persistent is set and later
        // writes update.
        if (restoring) {
          object.dbRestore();
          restoring = false;
        }
        else {
          object.dbInsert();
        }
        persistent = true;
      }
    }
    catch(DataNotFoundException x) {
      throw evaluate(x);
    }
  }

  public void delete() throws DataException {
    checkNotDeleted();
    try {
      object.dbDelete();
      persistent = false;
      deleted = true;
    }
    catch(DataNotFoundException x) {
      throw evaluate(x);
    }
  }


  //--------------------------------------------------------
  // LIFECYCLE
  //--------------------------------------------------------

  public boolean isNew() {
    // New means never written and not deleted.
    return (!persistent && !deleted);
  }

  public boolean isPersistent() {
    return persistent;
  }

  public boolean isDeleted() throws DataException {
    return deleted;
  }


  //--------------------------------------------------------
  // HELPER METHODS
  //--------------------------------------------------------

  public void checkNotDeleted() throws DataException {
    if (deleted) {
      throw new DataDeletedException();
    }
  }


  //---------------------------- PRIVATE ---------------------------------

  private Storable object;
  private boolean persistent;
  private boolean deleted = false;
  private boolean restoring;

  private DataNotFoundException evaluate(DataNotFoundException x) throws DataException {
    // Only a stored object is rechecked; for example, if dbExists returns false, persistent
    // becomes false and deleted true, so the next call throws DataDeletedException.
    if (persistent) {
      persistent = object.dbExists();
      deleted = !persistent;
    }
    return x;
  }

  interface Storable {
    
    void dbInsert() throws DataException;
    
    void dbRestore() throws DataException;
    
    void dbSelect() throws DataException;
    
    void dbUpdate() throws DataException;
    
    void dbDelete() throws DataException;
    
    boolean dbExists() throws DataException;
    
    void dbErase() throws DataException;
    
  }

}
