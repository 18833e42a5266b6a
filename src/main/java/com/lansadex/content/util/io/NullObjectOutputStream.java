/*
 * Object output stream whose underlying target is always a new NullOutputStream, set in the
 * constructor.
 */
package com.lansadex.content.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class NullObjectOutputStream extends ObjectOutputStream
{
	public NullObjectOutputStream() throws IOException
	{
		super(new NullOutputStream());
	}
}
