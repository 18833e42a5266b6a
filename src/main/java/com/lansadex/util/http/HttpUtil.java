package com.lansadex.util.http;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Vector;

/**
 * HTTP helpers.
 *
 */
public class HttpUtil
{
	/**
	 * Returns the response headers of the connection in received order, as
	 * <code>AttributeValue</code> objects. The status line, which has no name, is left out.
	 *
	 * @param con The HttpURLConnection.
	 * @return a Vector of AttributeValue.
	 */
	public static Vector getHeaders(HttpURLConnection con)
	{
		Vector headers = new Vector();
		// Stops at the first index with no value, which is how HttpURLConnection marks the end of
		// the headers.
		for (int i = 0; con.getHeaderField(i) != null; i++)
		{
			String name = con.getHeaderFieldKey(i);
			// Index 0 usually holds the status line, whose key is null. Repeated headers such as
			// Set-Cookie stay as separate entries.
			if (name != null) headers.addElement(new AttributeValue(name, con.getHeaderField(i)));
		}
		return headers;
	}

	/**
	 * URL-encodes a file name for a download header, with spaces as "%20" rather than "+".
	 *
	 * @param s The name.
	 * @param charset The character set of the encoded bytes.
	 * @return the encoded name.
	 * @throws UnsupportedEncodingException if the character set is not supported.
	 */
	public static String encode(String s, String charset) throws UnsupportedEncodingException
	{
		// URLEncoder gives a literal "+" as "%2B", so only spaces change here: "a b+c" gives
		// "a%20b%2Bc".
		return java.net.URLEncoder.encode(s, charset).replace("+", "%20");
	}
}
