/*
 * Enforces checkout-based versioning before delegating edit, save, delete, checkout, checkin and
 * uncheckout to the tools. For persistent content with versioning enabled, edit and save require
 * the active version to be checked out, and the current user must hold that checkout. The owner
 * check passes admins and a null current user. Checkout is exclusive only and also claims the
 * workflow item, while checkin archives the active version. Version tools without an active
 * version raise DataNotFoundException.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataEditException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataVersioningWrongUserException;
import com.lansadex.content.security.Permission;

public class CheckoutVersionPolicy implements VersionPolicy
{
  public void edit(EditableTools tools, int lockId) throws DataException
  {
    // Non-versioned content, or content that is not yet persistent, skips the checkout checks and
    // goes straight to editing.
    if (isVersioningEnabled(tools) && tools.getContent().isPersistent())
    {
      ActiveVersion active = getActiveVersion(tools);
      if (active != null)
      {
        // An item with an active version must be checked out before it is edited, even by an
        // admin; only the owner check that follows exempts admins.
        if (! active.isCheckedOut())
        {
          throw new DataEditException("Trying to edit an item that is not checked out", "DataVersioningEditItemNotCheckedOut", null);
        }
        verifyOwner(active);
      }
    }

    tools.editContent(lockId);
  }

  public int cancel(EditableTools tools, boolean releaseLock) throws DataException
  {
    return tools.cancelEdit(releaseLock);
  }

  public void unlock(EditableTools tools) throws DataException
  {
    tools.unlockContent();
  }

  public Object save(EditableTools tools) throws DataException
  {
    if (isVersioningEnabled(tools) && tools.getContent().isPersistent())
    {
      ActiveVersion active = getActiveVersion(tools);
      if (active != null)
      {
        if (! active.isCheckedOut())
        {
          throw new DataEditException("Trying to save an item that is not checked out", "DataVersioningEditItemNotCheckedOut", null);
        }
        verifyOwner(active);
      }
    }

    return tools.saveContent();
  }

  public void delete(EditableTools tools) throws DataException
  {
    Editable content = tools.getContent();

    // Deleting checked-out content is allowed for its holder, for admins, or for anyone with
    // UNCHECKOUT; for content items the workflow edit permission is checked first.
    if (isVersioningEnabled(tools) && content.isPersistent())
    {
      ActiveVersion active = getActiveVersion(tools);

			if (active != null)
      {
        AccountUser user = active.getSite().getCurrentUser();

				if (content instanceof ContentItem)
        {
					WorkflowToolbox toolbox = active.getSite().getWorkflowToolbox();
					toolbox.checkWorkflowEditPermission(user, (ContentItem) content);
				}

        // With no current user the checkout owner check is skipped entirely.
        if (user != null)
        {
          boolean hasPermission = user.hasPermission((Folderable)content, Permission.UNCHECKOUT);
          boolean checkedOut = active.isCheckedOut();
          // Example: user A holds the checkout and non-admin user B, who lacks UNCHECKOUT,
          // deletes; verifyOwner throws.
          if (!hasPermission && checkedOut)
          {
            verifyOwner(active);
          }
        }
      }
    }

    tools.deleteContent();
  }

  public void checkout(ActiveVersionTools tools, boolean exclusive) throws DataException
  {
    // Only exclusive checkouts are supported; passing false fails before any state is touched.
    if (!exclusive)
    {
      throw new IllegalArgumentException("Shared checkouts not supported");
    }

    ActiveVersion active = getActiveVersion(tools);
    Site site = tools.getSite();
    WorkflowToolbox wt = site.getWorkflowToolbox();
    AccountUser currentUser = site.getCurrentUser();

		// Casting to ContentItem makes the checkout require the versioned content to be a content
		// item.
		ContentItem item = (ContentItem) active.getContent();
		
		// The holder or an admin may check out again; a checkout held by another user blocks the
		// new one.
		if (active.isCheckedOut())
    {
      verifyOwner(active);
    }

		// The workflow claim runs before the checkout is recorded, so a failed claim leaves no
		// checkout set.
		wt.claimWorkflowItem(currentUser, item);
    tools.setCheckout(currentUser, exclusive);
  }

  public void checkin(ActiveVersionTools tools, String comments) throws DataException
  {
    ActiveVersion active = getActiveVersion(tools);

    // Ownership and required properties are checked before archiving, so nothing is archived if
    // either check fails.
    verifyOwner(active);

    ((ContentItem)active.getContent()).checkRequiredProperties(false);

    Site site = tools.getSite();
    AccountUser user = site.getCurrentUser();

    tools.archiveVersion(user, comments);

    active = getActiveVersion(tools);
  }

  public void uncheckout(ActiveVersionTools tools) throws DataException
  {
    Site site = tools.getSite();
    AccountUser user = site.getCurrentUser();

    ActiveVersion active = getActiveVersion(tools);
    ContentItem item = (ContentItem) active.getContent();

    // Holders of UNCHECKOUT may cancel anyone's checkout; everyone else goes through the owner
    // check.
    if (user != null)
    {
      if (! user.hasPermission(item, Permission.UNCHECKOUT))
      {
        verifyOwner(active);
      }
    }
    else
    {
      verifyOwner(active);
    }

    // If the item is not checked out, uncheckout does nothing beyond the permission checks.
    if (active.isCheckedOut())
    {
      EditableTools editableTools = tools.getEditableTools();
      // An edit is opened with lock id -1 if none is active, so clearCheckout runs inside an edit
      // and cancelEdit(true) then closes it and releases the lock.
      if (!item.amEditing())
      {
        editableTools.editContent(-1);
      }
      tools.clearCheckout();
      editableTools.cancelEdit(true);
    }
  }

  private ActiveVersion getActiveVersion(EditableTools tools) throws DataException
  {
    // Content without version tools yields null, which callers treat as unversioned and so skip
    // the checks.
    VersionTools vTools = tools.getVersionTools();
    if (vTools == null) return null;
    return getActiveVersion(vTools);
  }

  private ActiveVersion getActiveVersion(VersionTools tools) throws DataException
  {
    ActiveVersion active = tools.getVersion().getActiveVersion();
    if (active == null)
    {
      throw new DataNotFoundException("CheckoutVersionPolicy: Active version not found as expected", "DataItemIdNotFound", null);
    }
    return active;
  }

  private void verifyOwner(ActiveVersion active) throws DataException
  {
    AccountUser user1 = active.getCheckoutUser();
    AccountUser user2 = active.getSite().getCurrentUser();

    // Passes when there is no current user, the current user is an admin, nobody holds the
    // checkout, or the holder equals the current user; holder A with non-admin current user B
    // throws.
    if (user2 != null && !user2.isAdmin() && user1 != null && !user1.equals(user2))
    {
      throw new DataVersioningWrongUserException(
        "CheckoutVersionPolicy: The wrong user tried to access a checked out item.\n" +
        "Current User: " + user2 + "\n" +
        "Checkout User: " + user1);
    }
  }

  private boolean isVersioningEnabled(EditableTools tools) throws DataException
  {
    try
    {
      // Content that does not implement Versioning is treated as having versioning disabled.
      return ((Versioning)tools.getContent()).isVersioningEnabled();
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }
}
