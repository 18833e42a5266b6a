package com.lansadex.content.rdbms.files;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Hands a store's stream out without its own type; subclasses track its use.
 */
public class OutputStreamWrapper extends FilterOutputStream
{
	public OutputStreamWrapper(OutputStream out)
	{
		// FilterOutputStream writes arrays one byte at a time unless a subclass overrides
		// write(byte[], int, int).
		super(out);
	}
}
