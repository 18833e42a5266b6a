package com.lansadex.util.http;

import com.lansadex.content.ContentException;

/**
 * The <code>HttpClientException</code> signals an error during HTTP
 * client processing.
 *
 */
public class HttpClientException extends ContentException
{
//	-------------------------------------------------------------------------
	/**
	 * Construct a default HttpClientException.
	 */
	public HttpClientException()
	{

	}
//	-------------------------------------------------------------------------
	/**
	 * Construct a HttpClientException with the specified message describing
	 * the source of the error.
	 * 
	 * @param errorMessage the error message.
	 */
	public HttpClientException(String errorMessage)
	{
		// The message is passed on to ContentException; the no-argument constructor leaves it
		// unset.
		super(errorMessage);


	}
//	-------------------------------------------------------------------------
}
