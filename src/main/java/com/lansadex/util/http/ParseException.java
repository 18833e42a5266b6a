/*
 * A ContentException subtype with no fields of its own, built either bare or with an error message
 * that is handed up to ContentException.
 */
package com.lansadex.util.http;

import com.lansadex.content.ContentException;

/**
 * ParseException
 */
public class ParseException extends ContentException
{
	/** Default constructor . */
//	-------------------------------------------------------------------------
	public ParseException()
	{

	}
//	-------------------------------------------------------------------------
	/**
	 * Constructor
	 * @param errorMessage The error message.
	 */
	public ParseException( String errorMessage )
	{
		// This class stores nothing itself, so whatever ContentException does with the message
		// applies unchanged.
		super( errorMessage );

	}
//	-------------------------------------------------------------------------
}
