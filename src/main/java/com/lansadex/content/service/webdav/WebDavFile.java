/*
 * Adapts a content item to a WebDAV file so that WebDAV locks, uploads and renames go through the
 * content store's checkout, edit and save cycle. The write operations (lock, setInputStream,
 * setName) check out the active version unless the current user already holds it, open an edit if
 * none is open, make the change and save. A lock keeps its checkout only when the lock is created;
 * setInputStream and setName release a checkout they made themselves in a finally block whether or
 * not they succeed, and they also cancel any edit left open. Data-layer exceptions are turned into
 * WebDAV exceptions, and subclasses decide how an uploaded temp file becomes the item's file or
 * image property.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataDuplicateItemNameException;
import com.lansadex.content.data.error.DataEditException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataNotLockedException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.util.file.TempFile;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavInternalException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceAlreadyExistsException;
import com.lansadex.webdav.error.WebDavResourceLockedException;
import com.lansadex.webdav.server.IWebDavFile;
import com.lansadex.webdav.server.IWebDavLock;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

public abstract class WebDavFile extends WebDavResource implements IWebDavFile {

   protected WebDavFile(ContentItem item, WebDavPassport passport) throws
         WebDavInsufficientPrivilegesException, DataException {
      super(item, passport);
   }

   public String getCharacterEncoding() {
      /*
       * Always returns null
       */
      return null;
   }

   /**
    * Looks up the lock stored against this item's unique id string. Because the method declares no
    * checked exceptions, WebDavInternalException must be unchecked, and that is how data errors
    * leave here.
    */
   public IWebDavLock getLock() {
	  WebDavLock lock = null;
      ContentItem contentItem = (ContentItem) resource;
      try {
         lock = WebDavLock.getWebDavLockByContentItemId(
            contentItem.getUniqueId().uniqueString());
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
      return (lock);
   }

   public String getMimeType() {
      return (WebDavUtil.getMimeType(getName()));
   }

   public boolean isStructuredDocument() throws WebDavOperationNotSupportedException {
      throw new WebDavOperationNotSupportedException();
   }

   public IWebDavLock lock(boolean isExclusive, boolean isInfiniteLength,
         long timeout, boolean isInfiniteDepth, String owner)
         throws WebDavInsufficientPrivilegesException,
         WebDavResourceLockedException {

      // A checkout held by another user blocks locking. A checkout already held by the current
      // user is reused, and no new checkout is made.
      if (isCheckedOut() && !isCheckedOutByCurrentUser()) {
         throw new WebDavResourceLockedException();
      }

      ContentItem contentItem = (ContentItem) resource;
      WebDavLock lock = null;
      ActiveVersion version = null;
      // Read in the finally block so that a checkout made by this call is undone only when the
      // lock could not be created.
      boolean success = false;

      try {
         try {

            /*
             * Checkout the item so it can be locked
             */
            if (!isCheckedOut()) 
            	version = checkoutItem();

            /*
             * Create the lock
             */
            String lockOwner = owner != null ? owner : passport.getContentServerSession().getUser().getAccount().getLoginName();
            // When the client sends no owner, the current session user's login name is stored as
            // the owner.
            lock = WebDavLock.lock(isExclusive, isInfiniteLength, timeout,
                  isInfiniteDepth, lockOwner, contentItem);
            success = true;
         }
         catch (DataLockedException dle) {
            throw new WebDavResourceLockedException(dle);
         }
         catch (ContentSecurityException cse) {
            throw new WebDavInsufficientPrivilegesException(cse);
         }
         catch (DataEditException dee) {
            throw new WebDavInsufficientPrivilegesException(dee);
         }
         catch (DataException de) {
            throw new WebDavInternalException(de);
         }

      }
      finally {
         try {
            // version is non-null only when this call did the checkout itself, so a checkout the
            // user already held is never released here.
            if (!success && version != null)
               version.uncheckout();
         }
         catch (DataException de) {
            throw new WebDavInternalException(de);
         }
      }

      return (lock);
   }

   /**
    * Refuses when another user holds the checkout or when no lock matches the token; otherwise it
    * extends the existing lock.
    */
   public IWebDavLock refreshLock(boolean isInfiniteLength, long timeout,
         String token) throws WebDavOperationNotSupportedException {

      if (isCheckedOut() && !isCheckedOutByCurrentUser())
         throw new WebDavOperationNotSupportedException("This resource is locked by another user");

      WebDavLock lock = WebDavLock.getWebDavLockByToken(token);
      if (lock == null) {
         throw new WebDavOperationNotSupportedException(
               "The resource is no longer locked");
      }

      lock.refresh(isInfiniteLength, timeout);

      return (lock);
   }

   /**
    * Replaces the item's stored content with the uploaded stream. When the current user already
    * holds the checkout, for example after lock, the write is made under that checkout and no
    * check-in happens here.
    */
   public void setInputStream(InputStream inputStream, int length,
         String contentType, String characterEncoding)
         throws WebDavResourceLockedException,
         WebDavInsufficientPrivilegesException {

      ContentItem contentItem = (ContentItem) resource;
      ActiveVersion version = null;

      try {
         try {
            // When this call checks the item out itself, version is set, and that later drives the
            // check-in and the release in the finally block.
            if (!isCheckedOutByCurrentUser()) {
               version = checkoutItem();
            }

            // have we started editing
            if (!contentItem.amEditing()) {
               // Editing is started only when needed, so an edit that is already open is reused
               // rather than opened twice.
               contentItem.edit();
            }

            // create the new file, and set as the new file property
            Site site = passport.getContentServerSession().getSite();
            DataAccessHelper daHelper = new DataAccessHelper(site);
            // The upload is first copied into a site temp file, and the subclass hook then builds
            // the property from that file.
            TempFile tempFile = site.createTempFile(inputStream);

            String typeName = ((ContentType) contentItem.getType()).getName();
            // Items whose content type is named exactly "Image" get an image property; every other
            // type gets a file property.
            if (typeName.equals("Image"))
            	updateImageProperty(tempFile, daHelper, contentItem.getName());
            else
            	updateFileProperty(tempFile, daHelper, contentItem.getName());
            
            // The save is followed by a cancel to close the edit session; the finally block then
            // sees amEditing as false and does nothing more for it.
            contentItem.save();
            contentItem.cancel();
            if (version != null) {
               // A check-in with the localized WebDavCheckIn comment happens only for a checkout
               // made by this call.
               version.checkin(StringResource.get("WebDavCheckIn"));
            }
         }
         catch (DataLockedException de) {
            throw new WebDavResourceLockedException(de);
         }
         catch (ContentSecurityException cse) {
            throw new WebDavInsufficientPrivilegesException(cse);
         }
         catch (DataEditException dee) {
            throw new WebDavInsufficientPrivilegesException(dee);
         }
         catch (DataException de) {
            throw new WebDavInternalException(de);
         }
      } finally {
         try {
            // Runs on success as well, so a self-made checkout is released even after its
            // check-in. On failure it also releases the item and drops the unsaved edit.
            if (version != null) {
               version.uncheckout();
            }
            if (contentItem.amEditing()) {
               contentItem.cancel();
            }
         } catch (DataException de) {
            throw new WebDavInternalException(de);
         }

      }

   }

   /**
    * Renames the item with the same checkout, edit and save pattern as setInputStream.
    */
   public void setName(String name) throws WebDavInsufficientPrivilegesException,
         WebDavResourceAlreadyExistsException, WebDavResourceLockedException {

      ContentItem contentItem = (ContentItem) resource;
      ActiveVersion version = null;

      try {
         try {
            if (!isCheckedOutByCurrentUser()) {
               version = checkoutItem();
            }

            // Have we started editing?
            if (!contentItem.amEditing()) {
               contentItem.edit();
            }

            // Rename the content item
            contentItem.setName(name);

            // If this is a file content item, rename the filename property
            if (WebDavUtil.isFile(contentItem)) {
               FilePropertyValue value =
                  (FilePropertyValue) contentItem.getPropertyValue(0);
               value.setName(name);
               contentItem.setPropertyValue(0, value);
            }

            contentItem.save();
            contentItem.cancel();
         }
         catch (DataDuplicateItemNameException ddine) {
            throw new WebDavResourceAlreadyExistsException(ddine);
         }
         catch (DataLockedException de) {
            throw new WebDavResourceLockedException(de);
         }
         catch (ContentSecurityException cse) {
            throw new WebDavInsufficientPrivilegesException(cse);
         }
         catch (DataEditException dee) {
            throw new WebDavInsufficientPrivilegesException(dee);
         }
         catch (DataException de) {
            throw new WebDavInternalException(de);
         }
      }
      finally {
         try {
            if (version != null) {
               version.uncheckout();
            }
            if (contentItem.amEditing()) {
               contentItem.cancel();
            }
         }
         catch (DataException de) {
            throw new WebDavInternalException(de);
         }
      }

   }

   public boolean supportsLocking() {
      return (true);
   }

   public boolean supportsExclusiveLocking() {
      return (true);
   }

   public boolean supportsSharedLocking() {
      /*
       * We don't support shared locks
       */
      return (false);
   }

   /**
    * Does nothing unless the current user holds the checkout, so a call from any other user
    * returns silently.
    */
   public void unlock(String lockToken) throws WebDavInsufficientPrivilegesException {
      ContentItem contentItem = (ContentItem) resource;
	  if (isCheckedOutByCurrentUser()) {
         try {
            /*
             * Unlock the resource
             */
            WebDavLock lock = WebDavLock.getWebDavLockByToken(lockToken);
            // A token with no stored lock is ignored, and the item is still checked in and
            // released.
            if (lock != null) lock.unlock();
            /*
             * Check in the item if it was modified after being checked out
             */
            if (contentItem.getVersion().getActiveVersion().getCheckoutDate().compareTo(contentItem.getModifiedDate()) < 0) {
               try {
                  contentItem.getVersion().getActiveVersion().checkin(StringResource.get("WebDavCheckIn"));
               }
               catch (DataNotLockedException dnle) {
                  //this version may already have been checked in
               }
            }
            /*
             * Uncheckout the item
             */
            contentItem.getVersion().getActiveVersion().uncheckout();
         }
         catch (DataEditException dee) {
            throw new WebDavInsufficientPrivilegesException(dee);
         }
         catch (DataException de) {
            throw new WebDavInternalException(de);
         }
	  }
   }

   /**
    * Opens a stream on a file or image property value, returns null when the value is null, and
    * rejects any other type.
    */
   protected static InputStream getItemFileProperty(Object propertyValue)
      throws IOException, WebDavOperationNotSupportedException {

      InputStream fileStream = null;

      if (propertyValue instanceof FilePropertyValue ||
            propertyValue instanceof ImagePropertyValue) {
         fileStream = ((FilePropertyValue) propertyValue).openInputStream();
      }
      else if (propertyValue != null) {
         throw new WebDavOperationNotSupportedException(
            "WebDavFile.writeSystemItem() INTERNAL ERROR: Unknown type");
      }
      return (fileStream);
   }

   /**
    * Encodes the random int in base 36; for example 1295 becomes "zz", since 1295 = 35 × 36 + 35.
    */
   protected static String generateToken() {
      int uuid = generateUuid();
      String encodedUuid = Integer.toString(uuid, 36);
      return (encodedUuid);
   }

   protected static int generateUuid() {
      Random random = new SecureRandom();
      return (Math.abs(random.nextInt()));
   }

   /**
    * Requires READ permission before checking out the active version. The version is returned so
    * that the caller can check it in or undo the checkout.
    */
   protected ActiveVersion checkoutItem()
         throws ContentSecurityException, DataException {
      ContentItem contentItem = (ContentItem) resource;
      passport.getContentServerSession().getUser().checkPermission(
         contentItem, Permission.READ);
      ActiveVersion version = contentItem.getVersion().getActiveVersion();
      version.checkout(true);
      return (version);
   }

   protected boolean isCheckedOut() {
      boolean result = false;
      try {
         ContentItem contentItem = (ContentItem) resource;
         result = contentItem.getVersion().getActiveVersion().isCheckedOut();
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
      return (result);
   }

   /**
    * False when the item is not checked out. Otherwise it compares the unique id of the checkout
    * user with the unique id of the session user's account.
    */
   protected boolean isCheckedOutByCurrentUser() {
      boolean result = false;
      try {
         ContentItem contentItem = (ContentItem) resource;
         if (contentItem.getVersion().getActiveVersion().isCheckedOut()) {
            result = contentItem.getVersion().getActiveVersion().getCheckoutUser().getUniqueId().equals(
                   passport.getContentServerSession().getUser().getAccount().getUniqueId());
         }
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
      return (result);
   }

   /**
    * Hooks called by setInputStream while the item is being edited and before save. Each must put
    * a value built from the temp file into the item.
    */
   protected abstract void updateFileProperty(TempFile tempFile,
         DataAccessHelper daHelper, String name) throws DataException;

   protected abstract void updateImageProperty(TempFile tempFile,
	         DataAccessHelper daHelper, String name) throws DataException;
}
