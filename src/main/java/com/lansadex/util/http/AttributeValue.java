package com.lansadex.util.http;

/**
 * A name-value pair, such as an HTTP header or a cookie.
 *
 */
public class AttributeValue
{
	private final String name;
	private final String value;

	/**
	 * Either part may be null; nothing is checked.
	 */
	public AttributeValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
