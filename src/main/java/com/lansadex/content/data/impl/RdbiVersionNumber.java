package com.lansadex.content.data.impl;

import com.lansadex.content.data.Version;

/**
 * Version number; parsing and storage are handled by RdbiAbstractNumber.
 */
public class RdbiVersionNumber extends RdbiAbstractNumber implements Version.Number
{
	/**
	 * Fixed so serialized numbers stay readable as long as the fields do not change.
	 */
	static final long serialVersionUID = 1170270000273183143L;

	/**
	 * Creates a new Version.Number from an integer.
	 */
	public RdbiVersionNumber(int versionNumber)
	{
		super(versionNumber);
	}

	/**
	 * Creates a new Version.Number from a string.
	 */
	public RdbiVersionNumber(String versionNumber)
	{
		super(versionNumber);
	}
}
