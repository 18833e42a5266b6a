package com.lansadex.content.interchange.impl;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;

/**
 *
 * This interface defines the contract for objects that import
 * data into the content system.  Objects plugged-in to
 * the interchange system will implement this interface.
 *
 */
public interface Importer
{
	/**
	 * Builds one object from the data string inside the given folder, using the property set and
	 * import mode chosen by the caller.
	 */
	public Folderable importObject(Folder folder, String propertySet, int importMode, String data)
	    throws ContentException;
}
