/*
 * Collects written bytes in memory; toString decodes them with the given encoding, or with the
 * platform default when none is set.
 */
package com.lansadex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StringSink implements DataSink {
    public StringSink() { encoding = null; }
	public StringSink(String encoding) { this.encoding = encoding; }

	public OutputStream openOutputStream(long hintSize, boolean append) throws IOException {
		if (hintSize < -1 || hintSize > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Invalid size value: " + hintSize);
		}
		// Without append a new buffer replaces the old one; with append the current buffer and its
		// data are kept. A hint of -1 gives a starting capacity of 0.
		if (!append) stream = new ByteArrayOutputStream((int) (hintSize < 0 ? 0 : hintSize));
		return stream;
	}
	
	public String toString() {
		try {
			byte[] data = stream.toByteArray();
			return encoding == null ? new String(data) : new String(data, encoding);
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported encoding: " + encoding);
		}
	}
	
	private ByteArrayOutputStream stream = new ByteArrayOutputStream();
	private final String encoding;
}
