/*
 * Declares operations on a Siteable object for reaching its editable content and version tools and
 * for driving that content's edit, cancel, unlock, save and delete.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public
interface EditableTools
	extends Siteable
{
	public
	Editable getContent ()
		throws DataException;

	public
	ActiveVersionTools getVersionTools ()
		throws DataException;

	public
	void editContent (int lockId)
		throws DataException;

	public
	int cancelEdit (boolean force)
		throws DataException;

	public
	void unlockContent ()
		throws DataException;

	public
	Object saveContent ()
		throws DataException;

	public
	void deleteContent ()
		throws DataException;
}
