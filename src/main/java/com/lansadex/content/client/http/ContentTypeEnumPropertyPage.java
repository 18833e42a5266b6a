package com.lansadex.content.client.http;

/**
 * The content type enum property page extends
 * the content type property page to include
 * enum specific data.
 */
public class ContentTypeEnumPropertyPage extends ContentTypePropertyPage {

	ContentTypeEnumPropertyPage( String message ) {
		super( message );
	}

	ContentTypeEnumPropertyPage( ContentTypePropertyClient client ) {
		super( client );
	}

	public String getEnumName() {	return enumName; }
	public boolean isMultiSelect() {	return isMultiSelect; }

	/**
	 * The enumName stores the name of the property when it is of type
	 * PROPERTY_SELECTION_LIST.
	 */
	String enumName = ""; //$NON-NLS-1$

	/**
	 * The isMultiSelect flag is true when the enumeration property can store
	 * more than one selection value, false otherwise.
	 */
	boolean isMultiSelect = false;
}
