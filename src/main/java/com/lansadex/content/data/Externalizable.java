/*
 * Declares getting and setting an external id; setting may throw DataException.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public
interface Externalizable
{
	public
	Object getExternalId ();

	public
	void setExternalId (Object id)
		throws DataException;
}
