/*
 * Base for persisted content objects. It pairs the owning site with a per-object EditDriver.
 * Public edit, save, cancel, delete and unlock calls go to the site's VersionPolicy, passing an
 * EditableTools. The policy then calls back through EditableToolsBase, which forwards to the
 * driver. State queries such as isModified or amEditing go straight to the driver. The check and
 * lock hooks are empty here, so by default every operation is accepted.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.CheckFailedException;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersionTools;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.EditableTools;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.VersionPolicy;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.external.WorkflowServerApi;
import com.lansadex.content.rdbms.DbEditLockType;
import com.lansadex.content.rdbms.RdbmsApi;

abstract class RdbiObject implements Siteable, Unique, EditableObject {

  /**
   * The driver receives this object before any subclass constructor body has run.
   */
  protected RdbiObject(OwningSite owner, boolean persisted, boolean restoring) {
    this.owner = owner;
    this.editDriver = new EditDriver(owner.getSiteRep(), this, persisted, restoring);
  }

  protected OwningSite getOwner() {
    return owner;
  }

  public Site getSite() {
    return owner.getSiteRep();
  }

  public RdbiSiteRep getSiteRep() {
    return owner.getSiteRep();
  }

  protected RdbmsApi getRdbmsApi() {
    return owner.getRdbmsApi();
  }

  protected WorkflowServerApi getWorkflowServerApi() throws DataException {
    return owner.getWorkflowServerApi();
  }

  public VersionPolicy getVersionPolicy() {
    return getSite().getDataAccessApi().getVersionPolicy();
  }

  /**
   * Passes -1 as the lock id, unlike edit(int), which forwards the caller's id.
   */
  public void edit() throws DataException {
    getVersionPolicy().edit(getEditableTools(), -1);
  }

  public void edit(int lockId) throws DataException {
    getVersionPolicy().edit(getEditableTools(), lockId);
  }

  public Object save() throws DataException {
    return getVersionPolicy().save(getEditableTools());
  }

  /**
   * Always asks the policy to unlock and discards the count that cancel(boolean) returns.
   */
  public void cancel() throws DataException {
    getVersionPolicy().cancel(getEditableTools(), true);
  }

  public int cancel(boolean unlock) throws DataException {
    return getVersionPolicy().cancel(getEditableTools(), unlock);
  }

  public void refresh() throws DataException {
    editDriver.refresh();
  }

  public void refreshLocks() throws DataException {
    editDriver.refreshLocks();
  }

  public int getLockId() {
    return editDriver.getLockId();
  }

  /**
   * Final, so a plain load always means load(false). Here the partial flag is ignored and the
   * driver does a full load either way.
   */
  public final void load() throws DataException {
    load(false);
  }

  public void load(boolean partial) throws DataException {
    editDriver.load();
  }

  public void delete() throws DataException {
    getVersionPolicy().delete(getEditableTools());
  }

  public boolean amEditing() throws DataException {
    return editDriver.amEditing();
  }

  public void confirmEditing() throws DataException {
    editDriver.confirmEditing();
  }

  public boolean couldEdit() throws DataException {
    return editDriver.couldEdit();
  }

  public AccountUser getEditor() throws DataException {
    return editDriver.getEditor();
  }

  public boolean isModified() throws DataException {
    return editDriver.isModified();
  }

  public boolean isPersistent() throws DataException {
    return editDriver.isPersistent();
  }

  public boolean isDeleted() throws DataException {
    return editDriver.isDeleted();
  }

  public void unlock() throws DataException {
    getVersionPolicy().unlock(getEditableTools());
  }

  public void revert(ArchivedVersion version) throws DataException {
    editDriver.revert(version);
  }

  /**
   * Callback bundle the version policy uses to act on this object. Each content operation forwards
   * to the shared editDriver, and getVersionTools returns null because this base has no version
   * tools.
   */
  class EditableToolsBase implements EditableTools {
    public Site getSite() {
      return RdbiObject.this.getSite();
    }

    public Editable getContent() throws DataException {
      return RdbiObject.this;
    }

    public ActiveVersionTools getVersionTools() throws DataException {
      return null;
    }

    public void editContent(int lockId) throws DataException {
      editDriver.edit(lockId);
    }

    public int cancelEdit(boolean unlock) throws DataException {
      return editDriver.cancel(unlock);
    }

    public void unlockContent() throws DataException {
      editDriver.unlock();
    }

    public Object saveContent() throws DataException {
      return editDriver.save();
    }

    public void deleteContent() throws DataException {
      editDriver.delete();
    }
  }

  /**
   * Builds a new tools instance on every call, and each one shares this object's driver.
   */
  public EditableTools getEditableTools() throws DataException {
    return new EditableToolsBase();
  }

  /**
   * Empty hooks: lock acquisition does nothing and the edit, save and delete checks never throw
   * unless a subclass overrides them.
   */
  public void lockAcquired(EditLocks.Manager mgr, DbEditLockType lockType)
      throws DataException {
  }

  public void checkEditOk() throws DataException {
  }

  public void checkSaveOk() throws DataException {
  }

  public void checkDeleteOk() throws DataException {
  }

  public void checkModifyOk() throws DataException {
    editDriver.checkModifyOk();
  }

  protected void markModified() throws DataException {
    editDriver.markModified();
  }

  protected void checkNotDeleted() throws DataException {
    editDriver.checkNotDeleted();
  }

  /**
   * CheckFailedException is thrown without a throws clause, so it must be unchecked, and callers
   * need not declare it.
   */
  protected static void check(boolean expr) {
    if (!expr) { throw new CheckFailedException(); }
  }

  /**
   * Writes through the driver's persister rather than through the RdbmsApi directly.
   */
  protected void dbWrite() throws DataException {
    editDriver.getPersister().write();
  }

  private final OwningSite owner;
  private final EditDriver editDriver;

}
