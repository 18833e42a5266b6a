/*
 * Serves a fixed string as a DataSource; each openInputStream call encodes it again into a new
 * stream, with the given encoding or the platform default.
 */
package com.lansadex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringSource implements DataSource {
    public StringSource(String string) { this(string, null); }
	public StringSource(String string, String encoding) { 
	    if (string == null) throw new IllegalArgumentException("string parameter is null");
		this.string = string;
		this.encoding = encoding;
	}

	public InputStream openInputStream() throws IOException {
		byte[] data = encoding == null ? string.getBytes() : string.getBytes(encoding);
		return new ByteArrayInputStream(data);
	}

	/**
	 * Counts characters, not encoded bytes, so it can differ from the stream's length under
	 * multi-byte encodings.
	 */
	public long getInputSize() throws IOException { return string.length(); }
	
	public String getString() { return string; }
	public String getEncoding() { return encoding; }
	
	private final String string;
	private final String encoding;
}
