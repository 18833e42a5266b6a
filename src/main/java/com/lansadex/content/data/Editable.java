package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

/**
 * An editable object. Calls to <code>edit()</code>, the setters of the
 * object and <code>save()</code> or <code>cancel()</code> provide a
 * "check-in/check-out" mechanism for changing content items.
 *
 * @see ActiveVersionTools
 * @see VersionPolicy
 * @see AccountUser
 * @see Unique
 */

public
interface Editable {
  /**
   * Requests that the content item be in "edit" state.
   * The edit state is released by calls to <code>save()</code> or
   * <code>cancel()</code>.
   *
   * @throws DataException
   */
  public void edit()
    throws DataException;

  /**
   * Requests that the content item be in "edit" state with
   * the specified lock ID.
   *
   * @param lockId the lock identifier of the caller.
   *
   * @see #edit()
   *
   * @throws DataException
   */
  public void edit(int lockId)
    throws DataException;

  /**
   * Saves the object in edit state.
   *
   * @return The Id of the version resulting from the save.
   *
   * @throws DataException
   * @see ActiveVersionTools for locking details.
   */
  public Object save()
	   throws DataException;

  /**
   * Call this when done editing but not saving.
   *
   * @see #cancel(boolean)
   *
   * @throws DataException
   */
  public void cancel()
    throws DataException;

  /**
   * Cancels editing.
   *
   * @param force whether to force the cancel
   * @see #cancel()
   *
   * @throws DataException
   */
  public int cancel(boolean force)
    throws DataException;

  /**
   * Refreshes the object in edit.
   *
   * @throws DataException
   * @see ActiveVersionTools for locking details.
   */
  public void refresh()
    throws DataException;

  /**
   * Refreshes the locking information for this object.
   *
   * @throws DataException
   * @see ActiveVersionTools for locking details.
   */
  public void refreshLocks()
    throws DataException;

  /**
   * Returns the lock code for this object, which is used in
   * lock/edit management.
   *
   * @return the lock code
   * @see ActiveVersionTools for locking details.
   *
   * @see #unlock
   */
  public int getLockId();

  /**
   * Reverts the object to the specified version.
   *
   * @param version The <code>ArchivedVersion</code> object.
   *
   * @throws DataException
   */
  public void revert(ArchivedVersion version)
    throws DataException;

  /**
   * Reloads the object. This is more expensive than <code>refresh()</code>.
   *
   * @throws DataException
   */
  public void load()
	  throws DataException;

  /**
   * Deletes the object.
   *
   * @throws DataException
   */
  public void delete()
    throws DataException;

  /**
   * Returns <code>true</code> if the current user is editing
   * the resource.
   *
   * @return <code>true</code> if the current user is the editor.
   *
   * @throws DataException
   */

  public boolean amEditing()
    throws DataException;
  
  /**
   * Undocumented here; declared to throw DataException like the other edit-state calls.
   */
  public void confirmEditing()
    throws DataException;

  /**
   * Returns <code>true</code> if the current user
   * could possibly edit this object.
   *
   * @return <code>true</code> if the current user may edit this object.
   *
   * @throws DataException
   */

  public boolean couldEdit()
    throws DataException;

  /**
   * Returns the editor of the object.
   * If it returns <code>null</code> this means that no one is editing.
   *
   * @return The <code>AccountUser</code> that has locked and is editing the resource.
   * @see #amEditing()
   * @see #couldEdit()
   *
   * @throws DataException
   */
  public AccountUser getEditor()
    throws DataException;

  /**
   * Returns <code>true</code> if the object has been modified during
   * an edit.
   *
   * @return <code>true</code> if the object has been modified during edit.
   *
   * @throws DataException
   */

  public boolean isModified()
    throws DataException;

  /**
   * Returns <code>true</code> if the object has been saved as a persistent entity.
   *
   * @return <code>true</code> if the object has been saved as a persistent entity.
   *
   * @throws DataException
   */
  public boolean isPersistent()
    throws DataException;

  /**
   * Returns <code>true</code> if the object has been deleted.
   *
   * @return <code>true</code> if the object has been deleted.
   *
   * @throws DataException
   */
  public boolean isDeleted()
    throws DataException;

  /**
   * Forces the object to be unlocked.
   *
   * @throws DataException
   */
  public void unlock()
    throws DataException;
}
