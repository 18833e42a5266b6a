package com.lansadex.util.http;

/**
 * A Cookie used in the HTTP protocol.
 *
 */
public class HttpCookie
{
	/** The name-value pair representing this cookie. */
	protected AttributeValue av;

//	-------------------------------------------------------------------------
	/**
	 * Construct a Cookie with the specified name and value.
	 *
	 * @param name Name of the cookie.
	 * @param value Value of the cookie.
	 */
	public HttpCookie(String name, String value)
	{
		// Name and value are held together in one AttributeValue, which toString joins as
		// "name=value".
		this.av = new AttributeValue(name,value);
	}
//	-------------------------------------------------------------------------
	/**
	 * Gets the value of this cookie.
	 *
	 * @return the cookie value.
	 */
	public String getValue()
	{
		String result;


		result = av.getValue();

		return result;
	}
//	-------------------------------------------------------------------------
	/**
	 * Returns a string representing this Cookie object. The format is a simple
	 * key-value pair like this: "Name=SomeValue"
	 *
	 * @return Formatted cookie string.
	 */
	public String toString()
	{
		String result;

		// Nothing is escaped or quoted, so a value containing ';' or '=' appears in the output
		// unchanged.
		result = av.getName() + "=" + av.getValue();

		return result;
	}
//	-------------------------------------------------------------------------
}
