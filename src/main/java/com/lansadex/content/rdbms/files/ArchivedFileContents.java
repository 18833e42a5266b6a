/*
 * Read-only view of a file in the store's archived location. Reads go through
 * selectArchivedContents, and opening an output stream always throws
 * UnsupportedOperationException.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.data.error.DataException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ArchivedFileContents extends FileContents
{
	public ArchivedFileContents(FileStore fileStore, int fileId, String uuid, long fileSize, String filePath) throws DataException
	{
		super(fileStore, fileId, uuid, fileSize, filePath);
	}

	public InputStream openInputStream() throws IOException
	{
		// No reader count is kept here, unlike for active contents.
		return new InputStreamWrapper(fileStore.selectArchivedContents(this));
	}

	public OutputStream openOutputStream(long size, boolean append) throws IOException
	{
		throw new UnsupportedOperationException("Cannot write to an archived file");
	}

	public String getLocation()
	{
		return fileStore.getArchivedLocation();
	}
}
