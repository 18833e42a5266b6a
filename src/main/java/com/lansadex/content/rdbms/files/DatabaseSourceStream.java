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
	private long bytesRead = 0;

	public DatabaseSourceStream(InputStream in)
	{
		super(in);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0) bytesRead += n;
		return n;
	}

	public long getBytesRead()
	{
		return bytesRead;
	}
}
