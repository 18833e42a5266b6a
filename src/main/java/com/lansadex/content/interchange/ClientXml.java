/*
 * String constants for client-side XML: element names, attribute names for those elements, names
 * for content entries, and the namespace URI and prefix. They only hold literal values; any reader
 * or writer of this XML must use the same values for documents to match.
 */
package com.lansadex.content.interchange;

/**
**	Encapsulates the XML elements and attributes for client-side XML.
**/
public class ClientXml
{

	public static final class Element
	{
		public static final String HPSC = "hpsc";

		public static final String DEFINITION = "definition";
		public static final String ITEM = "item";
		public static final String TEMPLATE = "template";
		public static final String CONTENT = "content";
		
		public static final String LIST_ENTRY = "list_entry";
	}

	public static final class Attribute
	{
		public static final String NAME = "name";
		public static final String CREATE = "create";
		public static final String UID = "uid";
	}

	/**
	 * Shares the values "name" and "uid" with Attribute, so a name alone does not say which group
	 * it came from.
	 */
	public static final class ContentAttribute
	{
		public static final String NAME = "name";
		public static final String INDEX = "index";
		public static final String UID = "uid";
		public static final String TYPE = "type";
		public static final String FORMAT = "format";
		public static final String DESCRIPTION = "description";
		public static final String CONTENT = "content";
	}

//**************
//*** Global ***
//**************

    public static final String NAMESPACE_URI = "http://www.vendor.example/hps/hpsc";
	/**
	 * Same text as Element.HPSC, so the prefix and the root element name read alike.
	 */
	public static final String NAMESPACE_PREFIX = "hpsc";

}
