package com.lansadex.content.rdbms.files;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Hands a store's stream out without its own type; subclasses track its use.
 */
public class InputStreamWrapper extends FilterInputStream
{
	public InputStreamWrapper(InputStream in)
	{
		// Adds no behaviour; every call reaches the wrapped stream.
		super(in);
	}
}
