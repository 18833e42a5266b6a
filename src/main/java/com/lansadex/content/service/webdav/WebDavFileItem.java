/*
 * Backs a WebDAV file with a file content item whose content lives in property index 0. The
 * constructor rejects items that WebDavUtil.isFile does not accept. Reads take their stream and
 * size from property 0. The two update hooks replace property 0 with a new file or image value
 * built from the uploaded temp file and named after the item's current name.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.util.file.TempFile;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavInternalException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;

import java.io.IOException;
import java.io.InputStream;

public class WebDavFileItem extends WebDavFile {

   protected WebDavFileItem(ContentItem item, WebDavPassport passport)
         throws WebDavInsufficientPrivilegesException,
         WebDavOperationNotSupportedException, DataException {
      super(item, passport);
      // The check runs after the superclass constructor, so a non-file item fails with
      // operation-not-supported.
      try {
         if (!WebDavUtil.isFile(item))
            throw new WebDavOperationNotSupportedException(
               "The content item is not a file content item");
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
   }

   protected ContentItem getContentItem() {
      return ((ContentItem) resource);
   }

   public InputStream getFileStream()
         throws WebDavOperationNotSupportedException {
      InputStream fileStream=null;
      try {
         ContentItem item = (ContentItem) resource;
         fileStream= WebDavFile.getItemFileProperty(item.getPropertyValue(0));
      }
      catch (IOException ioe) {
         throw new WebDavInternalException(ioe);
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
      return (fileStream);
   }

   public int getSize() {
	  int size=0;
      try {
         ContentItem item = (ContentItem) resource;
         Object value = item.getPropertyValue(0);
         // The size is 0 when property 0 is not a FilePropertyValue, and a long size is narrowed
         // to int.
         if (value instanceof FilePropertyValue)
            size= (int) ((FilePropertyValue) value).getSize();
      }
      catch (DataException de) {
         throw new WebDavInternalException(de);
      }
      return (size);
   }

   protected void updateFileProperty(TempFile tempFile, DataAccessHelper daHelper, String name)
   	throws DataException {
	   ((ContentItem) resource).setPropertyValue(0,
		   daHelper.makeFileProperty(((ContentItem) resource).getName(), tempFile)
		);
   }

   protected void updateImageProperty(TempFile tempFile, DataAccessHelper daHelper, String name)
   	throws DataException {
	   // The image width and height are read from the uploaded temp file and stored in the new
	   // image property.
	   ImageInfo info = ImageUtilities.getImageInfo(tempFile, ((ContentItem) resource).getName());
	   ((ContentItem) resource).setPropertyValue(0,
		   daHelper.makeImageProperty(((ContentItem) resource).getName(), tempFile, info.getWidth(), info.getHeight())
		);
   }
   
}
