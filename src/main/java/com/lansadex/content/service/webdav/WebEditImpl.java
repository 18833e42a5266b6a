/*
 * Applies or discards the work of one web edit session on its temp content item. save reads the
 * file held by the temp item and copies it into a new temp file. It then hands the copy, as a file
 * property, to the editor client that started the session, at the property index the session
 * recorded. close deletes the temp item. WebEditSession.end calls close before ending the session,
 * because both methods find the session again by its id.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.client.Client;
import com.lansadex.content.client.http.ContentItemEditorClient;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.util.file.TempFile;

import java.io.IOException;
import java.io.InputStream;

public class WebEditImpl implements WebEdit {

	/**
	 * One shared instance, created on the first call to getInstance and registered by
	 * WebEditSession as its WebEdit implementation.
	 */
	private static WebEditImpl INSTANCE = null;

	private WebEditImpl() {
	}

	public static WebEditImpl getInstance() {
		if (INSTANCE == null)
			INSTANCE = new WebEditImpl();
		return INSTANCE;
	}

	public void save(String sessionId) throws DoesNotExistException, DataException {		
		
		WebEditSession webEditSession = WebEditSession.getWebEditSession(sessionId);
		String hostClientId = webEditSession.getHostClientId();
		
		ContentItemEditorClient editor = (ContentItemEditorClient)Client.get(hostClientId);
		
		// The temp item must hold its file as property 0, which is read below, or the cast to
		// FilePropertyValue fails.
		ContentItem tempContentItem = (ContentItem)DataAccess.getSite().getUniqueObject(webEditSession.getTempFileUUID());
		
		// Create another temp file from the one in the temp content item
		
		FilePropertyValue value = (FilePropertyValue)tempContentItem.getPropertyValue(0);
		// Declared outside the try so the finally block can close the stream; it stays null if
		// opening fails, and then nothing is closed.
		InputStream is = null;
		
		try {
			
			DataAccessHelper daHelper = new DataAccessHelper(DataAccess.getSite());
					
			is = value.openInputStream();
			// The copy is a separate temp file, so the edit does not rely on the temp item that
			// close deletes.
			TempFile tempFile = DataAccess.getSite().createTempFile(is);
			FilePropertyValue newValue = daHelper.makeFileProperty(webEditSession.getFilePropertyName(), tempFile);
			
			ContentItemEdits.FileProperty newFileProperty = new ContentItemEdits.FileProperty(webEditSession.getFilePropertyName(), newValue);
			editor.setContentItemEditsProperty(new ContentItemEdits.Property(newFileProperty), webEditSession.getPropertyIndex());
		}
		catch (IOException ioe) {
			throw new DataFileIOException(ioe);
		}
		finally {		
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException ioe) {									
				}
			}									
		}

		
	}

	public void close(String sessionId) throws DoesNotExistException, DataException {		
		WebEditSession webEditSession = WebEditSession.getWebEditSession(sessionId);				
		ContentItem tempContentItem = (ContentItem)DataAccess.getSite().getUniqueObject(webEditSession.getTempFileUUID());
		tempContentItem.delete();
	}

}
