package com.lansadex.util.http;

import com.lansadex.content.ContentException;

/**
 * Exception which indicates that the
 * objectit was trying to get was not available from
 * the server.
 *
 */
public class ObjectNotFoundException extends ContentException
{
	/** The default constructor. */
//	-------------------------------------------------------------------------
	public ObjectNotFoundException()
	{
	}
//	-------------------------------------------------------------------------
	/** 
	 * Constructor which takes an error message.
	 * @param errorMessage The error message.
	 */
	public ObjectNotFoundException( String errorMessage )
	{
		// Used by HttpResp for 404 responses and for FileNotFoundException from the connection.
		super( errorMessage );
	}
//	-------------------------------------------------------------------------
}
