/*
 * Splits bytes written to a stream into lines for a subclass's log method, checking enabled on
 * every write so a disabled level buffers nothing.
 */
package com.lansadex.content.util.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class OutputStreamLogger extends OutputStream
{
	private final StringBuffer buffer = new StringBuffer();
	private char previous = 0;

	protected abstract boolean enabled();
	protected abstract void log(String message);
	
	public OutputStreamLogger()
	{
	}

	public synchronized void write(int b) throws IOException
	{
		if (!enabled())
			return;
		
		// Each byte becomes one char, and text stays buffered until a CR or LF arrives, so
		// "ab\r\n" logs "ab" once while "a\n\n" logs "a" and then an empty line.
		char c = (char)b;
		
		// a CR LF pair ends a single line
		if (previous != '\r' || c != '\n')
		{
			if (c == '\r' || c == '\n')
			{
				log(buffer.toString());
				buffer.setLength(0);
			}
			else
			{
				buffer.append(c);
			}
		}
		previous = c;
	}
	
	public synchronized void write(byte[] b) throws IOException
	{
		if (!enabled())
			return;
		super.write(b);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		if (!enabled())
			return;
		super.write(b, off, len);
	}
	
}
