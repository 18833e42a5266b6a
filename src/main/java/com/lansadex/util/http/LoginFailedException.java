package com.lansadex.util.http;

import com.lansadex.content.ContentException;

/**
 * The <code>LoginFailedException</code> indicates that logging in
 * to a server failed.
 *
 */
public class LoginFailedException extends ContentException
{
//	-------------------------------------------------------------------------
	/**
	 * Create a default LoginFailedException.
	 */
	public LoginFailedException()
	{
	}
//	-------------------------------------------------------------------------
	/**
	 * Create a LoginFailedException with the specified message describing the
	 * source of the error.
	 * 
	 * @param errorMessage the error message describing the login exception.
	 */
	public LoginFailedException( String errorMessage )
	{
		// The message goes to ContentException; the no-argument form carries none.
		super(errorMessage);
	}
//	-------------------------------------------------------------------------
}
