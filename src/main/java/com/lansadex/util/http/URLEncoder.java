package com.lansadex.util.http;

import java.io.UnsupportedEncodingException;

/**
 * Encodes strings in the application/x-www-form-urlencoded form.
 *
 */
public class URLEncoder
{
	public static String encode(String s, String enc) throws UnsupportedEncodingException
	{
		// Spaces become "+", not "%20". Letters, digits and ".-*_" are kept as they are.
		return java.net.URLEncoder.encode(s, enc);
	}
}
