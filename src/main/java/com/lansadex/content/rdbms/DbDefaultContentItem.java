/*
 * Content item whose directory item is placed in the system folder for default property values,
 * whichever constructor is used.
 */
package com.lansadex.content.rdbms;

public class DbDefaultContentItem extends DbContentItem
{
	public DbDefaultContentItem()
	{
		// the folder holding default items
		this.directoryItem.folderId = RdbmsApi.SystemIds.DEFAULT_PROPERTY_VALUE_FOLDER;
	}

	public DbDefaultContentItem(int directoryId, DbContentType contentType)
	{
		super(directoryId, contentType);
		this.directoryItem.folderId = RdbmsApi.SystemIds.DEFAULT_PROPERTY_VALUE_FOLDER;
	}
}
