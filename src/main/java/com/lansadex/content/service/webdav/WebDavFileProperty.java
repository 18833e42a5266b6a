/*
 * Presents one file property under edit in a web-edit session as a WebDAV file. Its content is
 * held on a temporary content item, looked up once by the session's temp-file UUID, and reads and
 * writes use that item's property 0. The name, path, dates, owner login and property index come
 * from the session. An upload writes the temp item through a DataEditor and then saves the
 * session. Unlock releases the WebDAV lock and ends the session, while copy, move, delete, rename,
 * parent lookup, getLock and setting properties are refused.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataEditException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.util.file.TempFile;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavInternalException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceLockedException;
import com.lansadex.webdav.server.IWebDavCollection;
import com.lansadex.webdav.server.IWebDavFile;
import com.lansadex.webdav.server.IWebDavLock;
import com.lansadex.webdav.server.IWebDavResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class WebDavFileProperty extends WebDavResourceBase implements IWebDavFile {

   private WebEditSession webEditSession = null;

   /**
    * Holds the session's temporary copy of the content; property 0 of this item is what clients
    * read and overwrite.
    */
   private ContentItem tempContentItem = null;

   protected WebDavFileProperty(WebDavPassport passport, WebEditSession webEditSession)
   		 throws DataException {
      super(passport.isRequestGatewayed(), passport.isEditInPlaceRequest(), 0);
      this.webEditSession = webEditSession;
      try {
         // The site comes from DataAccess.getSite(), not from the passport's session as in
         // WebDavFile.
         tempContentItem = (ContentItem)
            DataAccess.getSite().getUniqueObject(webEditSession.getTempFileUUID());
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
   }

   public IWebDavResource copy(IWebDavCollection destinationCollection, String destinationName) throws WebDavOperationNotSupportedException{
	  throw new WebDavOperationNotSupportedException("A file property cannot be copied");
   }

   public void delete() throws WebDavOperationNotSupportedException{
	  throw new WebDavOperationNotSupportedException();
   }

   public Date getCreatedDate() {
      return (webEditSession.getCreatedDate());
   }

   public String getDisplayName() {
      return (getName());
   }

   public IWebDavLock getLock() throws WebDavOperationNotSupportedException{
      throw new WebDavOperationNotSupportedException(
         "Cannot get a lock for a content item property");
   }

   public String getMimeType() {
      return (WebDavUtil.getMimeType(getName()));
   }

   public Date getModifiedDate() {
      return (webEditSession.getModifiedDate());
   }

   public String getName() {
      return (webEditSession.getFilePropertyName());
   }

   public InputStream getFileStream()
         throws WebDavOperationNotSupportedException {
      InputStream fileStream=null;
      try {
         fileStream= WebDavFile.getItemFileProperty(tempContentItem.getPropertyValue(0));
      }
      catch (IOException ioe) {
         throw new WebDavInternalException(ioe);
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
      return (fileStream);
   }

   public IWebDavCollection getParentCollection()
         throws WebDavInsufficientPrivilegesException {
      throw new WebDavInsufficientPrivilegesException(
         "File properties do not have parent collections");
   }

   /**
    * Joins the session's property path and the property name with nothing in between; for example
    * "/docs/edit/" and "a.pdf" give "/docs/edit/a.pdf".
    */
   public String getPath() {
   	  StringBuffer path = new StringBuffer(webEditSession.getFilePropertyPath());	
      path.append(getName());
      return (path.toString());
   }

   protected int getPropertyPosition() {
      return (webEditSession.getPropertyIndex());
   }

   public int getSize() {
      int size=0;
      try {
         Object value = tempContentItem.getPropertyValue(0);
         if (value instanceof FilePropertyValue)
            size = (int) ((FilePropertyValue) value).getSize();
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
      return (size);
   }

   public boolean isCollection() {
      boolean result = false;
      return (result);
   }

   /**
    * True only when the other resource is also a WebDavFileProperty, its unique id equals the
    * session's content item UUID, and its property index matches this session's index.
    */
   public boolean isEqual(IWebDavResource resource) {
      boolean result = false;

      try {
         if (resource instanceof WebDavFileProperty &&
               webEditSession.getContentItemUUID().equals(((WebDavResource) resource).getUniqueId())) {
            result = ((WebDavFileProperty) resource).getPropertyPosition() == webEditSession.getPropertyIndex();
         }
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }

      return (result);
   }

   public boolean isHidden() {
      /*
       * Never hidden
       */
      return (false);
   }

   public boolean isNullResource() {
      return (false);
   }

   /**
    * Creates a lock with no content item attached and does no checkout. The owner defaults to the
    * session's login name.
    */
   public IWebDavLock lock(boolean isExclusive, boolean isInfiniteLength,
         long timeout, boolean isInfiniteDepth, String owner){

      WebDavLock lock = null;

      String lockOwner = owner != null ? owner : webEditSession.getLoginName();
      /*
       * Create the lock
       */
      try {
         lock = WebDavLock.lock(isExclusive, isInfiniteLength, timeout,
            isInfiniteDepth, lockOwner, null);
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }

      return (lock);
   }

   public void move(IWebDavCollection destinationCollection, String destinationName)
   		      throws WebDavOperationNotSupportedException{
	  throw new WebDavOperationNotSupportedException(
	     "A file property cannot be moved");
   }

   /**
    * Refreshes whatever lock matches the token, with no check on the user.
    */
   public IWebDavLock refreshLock(boolean isInfiniteLength, long timeout, String token)
   		                 throws WebDavOperationNotSupportedException{
      WebDavLock lock = WebDavLock.getWebDavLockByToken(token);
      if (lock == null) {
         throw new WebDavOperationNotSupportedException("The item is not locked");
      }

      lock.refresh(isInfiniteLength, timeout);

      return (lock);
   }

   /**
    * Stores the upload on the temporary item first and then saves the web-edit session; any
    * failure in the first step means the session save is never reached.
    */
   public void setInputStream(InputStream inputStream, int length,
         String contentType, String characterEncoding)
         throws WebDavResourceLockedException, WebDavOperationNotSupportedException,
         WebDavInsufficientPrivilegesException {


      try {
         Site site = DataAccess.getSite();
         DataAccessHelper daHelper = new DataAccessHelper(site);
         TempFile tempFile = site.createTempFile(inputStream);

         updateFileProperty(tempFile, daHelper);
         
         webEditSession.save();
      }
      catch (DoesNotExistException dnee) {
         throw new WebDavInternalException(dnee);
      }
      catch (DataLockedException de) {
         throw new WebDavResourceLockedException(de);
      }
      catch (DataEditException dee) {
         throw new WebDavInsufficientPrivilegesException(dee);
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
   }

   public void setName(String name) throws WebDavOperationNotSupportedException{
	  throw new WebDavOperationNotSupportedException(
	     "The file property cannot be renamed");
   }

   public boolean supportsLocking() {
      /*
       * Always supports locking
       */
      return (true);
   }

   public boolean supportsExclusiveLocking() {
      /*
       * Is supported
       */
      return (true);
   }

   /**
    * A missing lock is tolerated, and the web-edit session is ended either way.
    */
   public void unlock(String lockToken) {


      try {
         /*
          * Unlock the resource
          */
         WebDavLock lock = WebDavLock.getWebDavLockByToken(lockToken);
         if (lock != null) lock.unlock();

         webEditSession.end();
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
      catch (DoesNotExistException dnee) {
         throw new WebDavInternalException(dnee);
      }
   }

   /**
    * For example, propertyName "author" in namespace "DAV:" yields: The content server does not
    * allow the setting of property "author" in namespace "DAV:".
    */
   public void setProperty(String propertyName, Object propertyValue,
         String namespaceURI) throws WebDavOperationNotSupportedException{
      StringBuffer message = new StringBuffer();
      message.append("The content server does not allow the setting of property \"");
      message.append(propertyName);
      message.append("\" in ");
      message.append("namespace \"");
      message.append(namespaceURI);
      message.append('"');
      throw new WebDavOperationNotSupportedException(message.toString());
   }

   /**
    * The new file value is named after the session's property name. The editor is closed in the
    * finally block, so it is released even when setting or saving the value fails.
    */
   protected void updateFileProperty(TempFile tempFile, DataAccessHelper daHelper)
   	throws DataException {
   	
      String name = getName();
      
      FilePropertyValue value = daHelper.makeFileProperty(name, tempFile);
      DataEditor editor = new DataEditor(tempContentItem);
      try {      	
      	tempContentItem.setPropertyValue(0, value);
      	editor.save();
      }
      finally{
      	editor.close();
      }                   
      
   }
}
