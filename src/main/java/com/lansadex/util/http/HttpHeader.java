package com.lansadex.util.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

/**
 * An HttpHeader holds the server response headers
 * provided the request was made successfully.  All header variables are public
 * and accessed directly rather than with setters/getters.  Null values indicate
 * that the header was not present during a request.  The status of the request can
 * be accessed from getStatus().  The toString() is useful for debugging.
 *
 */
public class HttpHeader
{
	/** Response status code from the server. */
	public int              status;

	/** Response status message from the server. */
	public String           responseMessage;

	/** HTTP protocol version. */
	public String           version;

	/** Attribute value for the "Server" HTTP header. */
	public AttributeValue   server =          null;

	/** Attribute value for the "Set-Cookie" HTTP header. */
	public AttributeValue   cookie =          null;

	/** Attribute value for the "Date" HTTP header. */
	public AttributeValue   date =            null;

	/** Attribute value for the "Content-Type" HTTP header. */
	public AttributeValue   type =            null;

	/** Attribute value for the "Cache-Control" HTTP header. */
	public AttributeValue   cache =           null;

	/** Attribute value for the "Content-Encoding" HTTP header. */
	public AttributeValue   encoding =        null;

	/** Attribute value for the "Content-Length" HTTP header. */
	public AttributeValue   length =          null;

	/** Attribute value for the "Expires" HTTP header. */
	public AttributeValue   expires =         null;

	/** Attribute value for the "Age" HTTP header. */
	public AttributeValue   age =             null;

	/** Attribute value for the "Location" HTTP header. */
	public AttributeValue   location =        null;

	/** Attribute value for the "Vary" HTTP header. */
	public AttributeValue   vary =            null;

	/** Attribute value for the "Warning" HTTP header. */
	public AttributeValue   warning =         null;

	/** Attribute value for the "WWW-Authenticate" HTTP header. */
	public AttributeValue   wwwAuthentication = null;

	/** Vector of AttributeValue objects representing user defined HTTP headers. */
	public Vector           userDefined = new Vector();
	/**
	 * Holds every header in received order, including the named ones, for getArray; stays null
	 * until setHeader runs.
	 */
	private Vector          totalHeaders = null;

//	-------------------------------------------------------------------------
	/**
	 * This method will parse and assign every header element to its respective
	 * place.
	 *
     * @param con The HttpURLConnection.
     * @throws IOException if a read/write error occurs.
	 */
	public void setHeader(HttpURLConnection con)throws IOException
	{
		// Each call adds to userDefined without clearing it, so calling setHeader twice on one
		// instance duplicates the user defined headers.
		Vector list = HttpUtil.getHeaders(con);
		totalHeaders = list;
		// The status comes from the connection, not from the header list, so it is set even when
		// the list is empty.
		status = con.getResponseCode();
		responseMessage = con.getResponseMessage();

		for ( int i=0; i<list.size(); i++)
		{
			AttributeValue av = (AttributeValue)list.elementAt(i);
	    	// Names are matched case-insensitively; when a header repeats, such as several
	    	// Set-Cookie lines, only the last one is kept in its field.
	    	if (av.getName().equalsIgnoreCase("Server")) {server = av;}
			else if (av.getName().equalsIgnoreCase("Set-Cookie")) {cookie = av;}
			else if (av.getName().equalsIgnoreCase("Date")) {date = av;}
			else if (av.getName().equalsIgnoreCase("Content-Type")) {type = av;}
			else if (av.getName().equalsIgnoreCase("Cache-Control")) {cache = av;}
			else if (av.getName().equalsIgnoreCase("Content-Encoding")) {encoding = av;}
			else if (av.getName().equalsIgnoreCase("Content-Length")) {length = av;}
			else if (av.getName().equalsIgnoreCase("Expires")) {expires = av;}
			else if (av.getName().equalsIgnoreCase("Age")) {age = av;}
			else if (av.getName().equalsIgnoreCase("Location")) {location = av;}
			else if (av.getName().equalsIgnoreCase("Vary")) {vary = av;}
			else if (av.getName().equalsIgnoreCase("Warning")) {warning = av;}
			else if (av.getName().equalsIgnoreCase("WWW-Authenticate")) {wwwAuthentication = av;}
			else
			{
				// The vector is created at construction, so this only matters if a caller has set
				// the public field to null.
				if (userDefined == null) userDefined = new Vector();
				userDefined.addElement(av);
			}
		}

	}
//	-------------------------------------------------------------------------
	/**
	 * This method will simply acces the status and return a String object
	 * of the form "Status: &lt;status&gt; &lt;response message&gt;".
	 *
	 * @return the status header element.
	 */
	public String getStatus()
	{
		String result;


		// Ends with CRLF, so callers concatenating several status lines get one per line.
		result = "Status: " + Integer.toString(status) + " " + responseMessage + "\r\n";

		return result;
	}
//	-------------------------------------------------------------------------
	/**
	 * This method returns the headers in an easy to read format.
	 *
	 * @return this <code>HttpHeader</code> as a string.
	 */
	public String toString()
	{
		String result;


		result = this.getClass().getName() + " [" + "\r\n";
		result += "Status: " + Integer.toString(status) + " " + responseMessage + "\r\n";

		if(server != null){result += "  " + server.getName() + "=" + server.getValue() + "\r\n";}
		if(cookie != null){result += "  " + cookie.getName() + "=" + cookie.getValue() + "\r\n";}
		if(date != null){result += "  " + date.getName() + "=" + date.getValue() + "\r\n";}
		if(age != null){result += "  " + age.getName() + "=" + age.getValue() + "\r\n";}
		if(type != null){result += "  " + type.getName() + "=" + type.getValue() + "\r\n";}
		if(cache != null){result += "  " + cache.getName() + "=" + cache.getValue() + "\r\n";}
		if(encoding != null){result += "  " + encoding.getName() + "=" + encoding.getValue() + "\r\n";}
		if(length != null){result += "  " + length.getName() + "=" + length.getValue() + "\r\n";}
		if(expires != null){result += "  " + expires.getName() + "=" + expires.getValue() + "\r\n";}
		if(location != null){result += "  " + location.getName() + "=" + location.getValue() + "\r\n";}
		if(vary != null){result += "  " + vary.getName() + "=" + vary.getValue() + "\r\n";}
		if(warning != null){result += "  " + warning.getName() + "=" + warning.getValue() + "\r\n";}
		if(wwwAuthentication != null){result += "  " + wwwAuthentication.getName() + "=" + wwwAuthentication.getValue() + "\r\n";}

		// Throws NullPointerException if a caller has set userDefined to null, as toString does
		// not guard it.
		for (int i =0; i< userDefined.size(); i++)
		{
			AttributeValue av = (AttributeValue)userDefined.elementAt(i);
			result += "  " + av.getName() + "=" + av.getValue() + "\r\n";
		}

		result += "]" + "\r\n";

		return result;
	}
//	-------------------------------------------------------------------------
	/**
	 * This method will return an array containing all the headers if they
	 * exist.  The array is not sorted.
	 *
	 * @return An array of <code>AttributeValue</code> objects representing the headers.
	 */
	public AttributeValue[] getArray()
	{
		// Returns null, not an empty array, when setHeader has never been called.
		AttributeValue[] array = null;

		if(totalHeaders != null)
		{
			array = new AttributeValue[totalHeaders.size()];
			for (int i = 0; i<totalHeaders.size();i++)
			{
				array[i] = (AttributeValue) totalHeaders.elementAt(i);
			}
			return array;
		}
		else
			return array;
	}
//	-------------------------------------------------------------------------
}
