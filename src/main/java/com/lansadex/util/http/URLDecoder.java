package com.lansadex.util.http;

import java.io.UnsupportedEncodingException;

/**
 * Decodes strings in the application/x-www-form-urlencoded form.
 *
 */
public class URLDecoder
{
	public static String decode(String s, String enc) throws UnsupportedEncodingException
	{
		// Also turns "+" into a space, and throws IllegalArgumentException for a malformed "%"
		// escape.
		return java.net.URLDecoder.decode(s, enc);
	}
}
