/*
 * Declares an exception for interchange errors that hands its debug message, resource key and
 * replacement parameters straight to ContentException.
 */
package com.lansadex.content.interchange.error;

import com.lansadex.content.ContentException;

/**
 * Base class of interchange exceptions.
 */
public class InterchangeException extends ContentException
{
	public InterchangeException(String debugMessage, String stringResourceKey, String[] replacementParameters)
	{
		super(debugMessage, stringResourceKey, replacementParameters);
	}
}
