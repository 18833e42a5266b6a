/*
 * String constants for server-side XML: element names for definitions, items, templates and their
 * property data, two attribute names, and the namespace URI and prefix. Several element names
 * differ from the client-side ones for the same concept, such as "content_definition" against
 * "definition", so the two sets cannot be swapped.
 */
package com.lansadex.content.interchange;

/**
**	Encapsulates the XML elements and attributes for server-side XML.
**/
public class ServerXml
{

	public static final class Element
	{
		public static final String HPSS = "hpss";

		/**
		 * Also used for the top-level object kinds, alongside TEMPLATE and PROPERTY_TYPES.
		 */
		public static final String DEFINITION = "content_definition";
		public static final String ITEM = "content_item";
		public static final String TEMPLATE = "template";
		public static final String PROPERTY_TYPES = "property_types";

		public static final String NAME = "name";
		public static final String UID = "uid";
		public static final String VERSION = "version";
		public static final String MODE = "mode";
		public static final String LOCK = "lock";
		public static final String CREATED = "created";
		public static final String MODIFIED = "modified";
		
		public static final String PROPERTY_LIST = "property_list";
		public static final String EXTENSION = "extension";
		public static final String FAMILY_LIST = "family_list";
		
		public static final String PROPERTY = "property";
		public static final String TYPE = "type";
		public static final String KEY = "key";
		public static final String DESCRIPTION = "description";
	}

	public static final class Attribute
	{
		public static final String VALUE = "value";
		/**
		 * This value holds a space, which XML names do not allow, so it can be written only as
		 * text or an attribute value and not as a name.
		 */
		public static final String SELECTION_LIST = "selection list";
	}

//**************
//*** Global ***
//**************

    public static final String NAMESPACE_URI = "http://www.vendor.example/hps/hpss";
	/**
	 * Same text as Element.HPSS, so the prefix and the root element name read alike.
	 */
	public static final String NAMESPACE_PREFIX = "hpss";

}
