package com.lansadex.content.rdbms.files;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.RdbmsFileContents;
import com.lansadex.content.util.ToString;

/**
 * File contents kept in a file store: the file's id, UUID, size and path within the store.
 */
public abstract class FileContents implements RdbmsFileContents
{
	protected FileStore fileStore;
	protected int fileId;
	protected String uuid;
	/**
	 * -1 when there is no body.
	 */
	protected long fileSize;
	protected String filePath;

	protected FileContents(FileStore fileStore, int fileId, String uuid, long fileSize, String filePath)
	{
		this.fileStore = fileStore;
		this.fileId = fileId;
		this.uuid = uuid;
		this.fileSize = fileSize;
		this.filePath = filePath;
	}

	public int getFileId()
	{
		return fileId;
	}

	public String getUUID()
	{
		return uuid;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	/**
	 * Same as the file size, -1 included when there is no body.
	 */
	public long getInputSize()
	{
		return fileSize;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * The only setter here; id, UUID and size stay as constructed.
	 */
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public FileStore getFileStore()
	{
		return fileStore;
	}

	public boolean testExistence() throws DataException
	{
		// Defers to the store, which decides from this object's id, UUID or path.
		return fileStore.testExistence(this);
	}

	public String toString()
	{
		// Lists fields from the concrete class up to Object, these first, then any declared by
		// subclasses.
		return ToString.toString(this, getClass(), Object.class);
	}
}
