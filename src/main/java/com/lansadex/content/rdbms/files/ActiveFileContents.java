/*
 * Tracks the writable contents of a stored file along with the item and property that own it, and
 * controls access through counted read and write handles. openInputStream refuses while a writer
 * is open or after the last write did not match the declared size. Each stream it returns
 * decrements the reader count on its first close. openOutputStream refuses while any reader or
 * writer is open, clears the old body, assigns a new file id and uuid when the id is -1, and
 * returns a stream that counts the bytes written. A body with no owner counts as temporary and is
 * deleted from the store when this object is finalized.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.data.error.DataIOException;
import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.types.UniqueIds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActiveFileContents extends FileContents
{
	// header
	private int itemId = -1;
	private int propertyId = -1;

	// body
	int readers = 0;
	boolean  writing = false;
	/**
	 * Bytes counted through the current output stream; -1 marks a cleared body or a failed close,
	 * and reads require it to equal fileSize.
	 */
	long bytesWritten = -1;

	/**
	 * Maps a private token for each open output stream to the contents object it writes; the entry
	 * is removed when that stream closes.
	 */
	static final Map writers = Collections.synchronizedMap(new HashMap());

	public ActiveFileContents(FileStore fileStore) throws DataException
	{
		// A new object gets a fresh id and uuid but size -1, so it has no body until it is
		// written.
		this(fileStore, UniqueIds.getInstance().nextId(), ContentSystem.generateUUID(), -1, null, -1, -1);
	}

	public ActiveFileContents(FileStore fileStore, int fileId, String uuid, long fileSize, String filePath) throws DataException
	{
		this(fileStore, fileId, uuid, fileSize, filePath, -1, -1);
	}

	public ActiveFileContents(FileStore fileStore, int fileId, String uuid, long fileSize, String filePath, int itemId, int propertyId) throws DataException
	{
		super(fileStore, fileId, uuid, fileSize, filePath);

		// header
		this.itemId = itemId;
		this.propertyId = propertyId;

		// body
		this.bytesWritten = fileSize;
	}

	public InputStream openInputStream() throws IOException
	{
		try
		{
			if (isWriting()) throw new IOException("An output stream is open");
			// Example: a stream opened for 100 bytes and closed after 60 leaves bytesWritten at 60
			// and fileSize at 100, so reading is refused.
			if (bytesWritten != fileSize) throw new IOException("The most recent output stream failed");
			if (fileSize < 0) throw new FileNotFoundException(this.toString());
	
			final InputStream is = new InputStreamWrapper(fileStore.selectContents(this))
			{
				private boolean reading = true;
	
				public void close() throws IOException
				{
					// Prevents a double decrement when close is called explicitly and again from
					// finalize.
					if (reading)
					{
						reading = false;
						readers--;
						super.close();
					}
				}
	
				protected void finalize() throws Throwable
				{
					super.finalize();
					close();
				}
			};
	
			// Counted only after the wrapper is built, so a failing selectContents leaves readers
			// unchanged.
			readers++;
			return is;
		}
		catch (Throwable t)
		{
			// Passes any exception through unchanged, including unchecked ones, instead of
			// wrapping it in IOException.
			throw rethrow(t);
		}
	}

	public OutputStream openOutputStream(long size, boolean append) throws IOException
	{
		try
		{
			if (size < 0) throw new IOException("Invalid size: " + size);
			if (append) throw new IOException("Append not supported");
			if (isReading()) throw new IOException("An input stream is open");
			if (isWriting()) throw new IOException("An output stream is already open");
	
			try
			{
				// if we're wiping out a temp file make sure we delete it
				// if it's not temp then there's no point in deleting it yet
				// since we could still be overwriting it below
				if (isTemp()) fileStore.deleteFile(this);
		
				// wipe out the current message contents
				clearBody();

				// clearBody resets fileId to -1 whenever a body existed, so a rewrite gets a new
				// id and uuid; an object that never had a body keeps the id it was created with.
				int id = fileId;
				String uid = uuid;

				if (id == -1)
				{
					// generate a new file id
					id = UniqueIds.getInstance().nextId();
					uid = ContentSystem.generateUUID();
				}

				// open an output stream
				final OutputStream os = fileStore.insertContents(this, id, uid, size);
		
				// cache the new file information
				fileId = id;
				// Set only after insertContents succeeds, so a failed insert leaves the object
				// cleared rather than describing a file that was never written.
				uuid = uid;
				fileSize = size;
		
				// track the write handle
				writing = true;
				// fileSize now holds the declared size, so reads succeed only after exactly that
				// many bytes pass through this stream and its close does not fail.
				bytesWritten = 0;
				final Object writer = new Object();
				writers.put(writer, this);
		
				return new OutputStreamWrapper(os)
				{
					// return an ouput stream that updates the bytesWritten counter as data is written
					public void write(int b) throws IOException
					{
						out.write(b);
						bytesWritten++;
					}
		
					public void write(byte[] b) throws IOException
					{
						out.write(b);
						bytesWritten += b.length;
					}
		
					public void write(byte[] b, int off, int len) throws IOException
					{
						out.write(b, off, len);
						bytesWritten += len;
					}
		
					public void close() throws IOException
					{
						// Only the first close finishes the write; later calls, including the one
						// from finalize, do nothing.
						if (writing)
						{
							try
							{
								out.close();
							}
							catch (Throwable e)
							{
								// signal that write failed
								bytesWritten = -1;
		
								// The -1 set above can never equal a valid fileSize, because size
								// was checked to be non-negative, so a failed close blocks later
								// reads.
								if (e instanceof IOException)
								{
									throw (IOException)e;
								}
								else if (e instanceof DataException)
								{
									throw new DataIOException((DataException)e);
								}
								else
								{
									throw new IOException(e.getMessage());
								}
							}
							finally
							{
								writing = false;
								writers.remove(writer);
							}
						}
					}
		
					protected void finalize() throws Throwable
					{
						super.finalize();
						close();
					}
				};
			}
			catch (DataFileIOException e)
			{
				// A file-level IO failure is unwrapped to its IOException cause.
				throw (IOException)e.getCause();
			}
			catch (DataException e)
			{
				throw new DataIOException(e);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public void setOwner(int itemId, int propertyId)
	{
		this.itemId = itemId;
		this.propertyId = propertyId;
	}

	public void clearOwner()
	{
		itemId = -1;
		propertyId = -1;
	}

	public boolean hasOwner()
	{
		// Ownership is decided by itemId alone; propertyId is not checked.
		return itemId != -1;
	}

	public int getItemId()
	{
		return itemId;
	}

	public int getPropertyId()
	{
		return propertyId;
	}

	public boolean hasBody()
	{
		return fileSize >= 0;
	}

	private void clearBody() throws DataException
	{
		// Does nothing when there is no body. Otherwise it also moves the object to the currently
		// active store and drops its owner.
		if (fileSize >= 0)
		{
			fileStore = Files.getInstance().getActiveStore();
	
			// physical attributes
			fileId = -1;
			uuid = null;
			fileSize = -1L;
			filePath = null;

			// header
			itemId = -1;
			propertyId = -1;

			// body
			bytesWritten = -1;
		}
	}

	public boolean isTemp()
	{
		return hasBody() && !hasOwner();
	}

	public boolean isReading()
	{
		return readers > 0;
	}

	public boolean isWriting()
	{
		return writing;
	}

	public long getBytesWritten()
	{
		return bytesWritten;
	}

	protected void finalize() throws Throwable
	{
		super.finalize();

		// An unowned body has nothing referring to it once this object is unreachable, so its
		// stored file is deleted. A default locale is set first if none is present.
		if (isTemp())
		{
			if (ContentSystem.getLocale() == null) ContentSystem.setDefaultLocale();
			fileStore.deleteFile(this);
			clearBody();
		}
	}

	public String getLocation()
	{
		return fileStore.getActiveLocation();
	}

	public void assignToDAO(FileDAO fileDAO)
	{
		fileDAO.setPath(filePath);
		// Copies only path, size and uuid; the file id and owner are not set on the DAO here.
		fileDAO.setSize((int)fileSize);
		fileDAO.setUuid(uuid);
	}

	// rethrows any throwable unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The RuntimeException return type lets callers write throw rethrow(t), so the compiler
		// treats the catch branch as ending there.
		throw (T)thrown;
	}
}
