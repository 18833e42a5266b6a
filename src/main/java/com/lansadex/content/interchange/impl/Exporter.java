package com.lansadex.content.interchange.impl;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Folderable;

/**
*
* This interface defines the contract for export objects
* that export data from the content system.  Objects
* Implementing this interface can be registered with
* provider factory class to provide different export
* formats for other filters.
*
*/
public interface Exporter
{
	/**
	 * Returns the exported form of the given object as a string, in the given
	 * Interchange.Format.
	 */
	public String exportObject(Folderable folderable, int format)
		throws ContentException;                                                                                           
}
