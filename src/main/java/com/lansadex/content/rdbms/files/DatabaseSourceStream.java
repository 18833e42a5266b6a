package com.lansadex.content.rdbms.files;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A source stream that counts the bytes read from it, for the check against the expected file
 * size.
 */
public class DatabaseSourceStream extends FilterInputStream
{
	/**
	 * Counts bytes read or skipped since construction.
	 */
	private long bytesRead = 0;

	public DatabaseSourceStream(InputStream in)
	{
		super(in);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		// A -1 at end of stream or a 0-byte read adds nothing.
		int n = in.read(b, off, len);
		if (n > 0) bytesRead += n;
		return n;
	}

	public int read() throws IOException
	{
		int c = in.read();
		if (c >= 0) bytesRead++;
		return c;
	}

	public long skip(long n) throws IOException
	{
		// Skipped bytes count as read, so the total follows the position in the source.
		long skipped = in.skip(n);
		if (skipped > 0) bytesRead += skipped;
		return skipped;
	}

	public long getBytesRead()
	{
		return bytesRead;
	}
}
