/*
 * Reads from an InputStream obtained through a JDBC result and releases the whole chain of
 * resources once the data runs out, a call fails, or the stream is closed. Closing shuts the inner
 * stream, the result set and the statement, commits, then closes the RdbmsConnection, ignoring
 * errors in each step before the last. Read and skip hold -2 until the inner call returns, so a
 * call that throws closes with validation and end of stream closes without it.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.rdbms.connection.RdbmsConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;

public class DatabaseInputStream extends InputStream
{
	public DatabaseInputStream(RdbmsConnection connection, Statement statement, ResultSet resultSet, InputStream inputStream)
	{
		this.connection = connection;
		this.statement = statement;
		this.resultSet = resultSet;
		this.inputStream = inputStream;
	}

	public int available() throws IOException
	{
		boolean okay = false;
		try
		{
			// If the inner call throws, okay stays false and the stream closes with validation.
			int result = open ? inputStream.available() : 0;
			okay = true;
			return result;
		}
		finally
		{
			if (!okay) close(true);
		}
	}

	public void close() throws IOException
	{
		close(false);
	}

	private void close(boolean validate) throws IOException
	{
		// Clearing the flag first makes close run once, so an end-of-stream close followed by an
		// explicit close releases the resources only one time.
		if (open)
		{
			open = false;

			try
			{
				inputStream.close();
			}
			catch (Throwable x) {}

			try
			{
				resultSet.close();
			}
			catch (Throwable x) {}

			try
			{
				statement.close();
			}
			catch (Throwable x) {}

			try
			{
				// The commit runs before the connection is closed, which ends any transaction the
				// read left open.
				connection.commit();
			}
			catch (Throwable x) {}

			connection.close(validate);
		}
	}

	public void mark(int readlimit)
	{
		// do nothing
	}

	public boolean markSupported()
	{
		return false;
	}

	public int read() throws IOException
	{
		int result = -2;
		try
		{
			result = open ? inputStream.read() : -1;
			return result;
		}
		finally
		{
			// Example: at end of stream the inner read returns -1 and the stream closes with
			// validate false; if the read throws, result stays -2 and it closes with validate
			// true.
			if (result < 0) close(result == -2);
		}
	}

	public int read(byte[] b) throws IOException
	{
		int result = -2;
		try
		{
			result = open ? inputStream.read(b) : -1;
			return result;
		}
		finally
		{
			if (result < 0) close(result == -2);
		}
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int result = -2;
		try
		{
			result = open ? inputStream.read(b, off, len) : -1;
			return result;
		}
		finally
		{
			if (result < 0) close(result == -2);
		}
	}

	public void reset() throws IOException
	{
		// Resources are released before the error is reported, so the stream cannot be used
		// afterwards.
		close(false);
		throw new IOException("Reset is not supported");
	}

	public long skip(long n) throws IOException
	{
		// Non-positive counts return before the try, so they never close the stream.
		if (n <= 0) return 0;

		long result = -2;
		try
		{
			result = open ? inputStream.skip(n) : 0;
			return result;
		}
		finally
		{
			// A short skip is allowed mid-stream and leaves the stream open; a thrown skip leaves
			// -2 and closes with validation.
			if (result == -2) close(true);
		}
	}

	private boolean open = true;

	private final RdbmsConnection connection;
	private final Statement statement;
	private final ResultSet resultSet;
	private final InputStream inputStream;
}
