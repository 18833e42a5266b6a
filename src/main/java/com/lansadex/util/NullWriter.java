package com.lansadex.util;

import java.io.IOException;
import java.io.Writer;

/** Writer that just records the length of the data written */
public class NullWriter extends Writer {
	/**
	 * Only counts characters; the data itself is discarded.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
		totalLength += len;
	}
	public void flush() throws IOException {
		// do nothing
	}
	public void close() throws IOException {
		// do nothing
	}
	/**
	 * Can overflow after more than Integer.MAX_VALUE characters.
	 */
	public int getLength() { return totalLength; }
	
	private int totalLength = 0;
}
