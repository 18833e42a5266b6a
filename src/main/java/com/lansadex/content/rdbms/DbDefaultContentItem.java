package com.lansadex.content.rdbms;

public class DbDefaultContentItem extends DbContentItem
{
	public DbDefaultContentItem()
	{
		// 39 is the folder holding default items
		this.directoryItem.folderId = 39;
	}

	public DbDefaultContentItem(int directoryId, DbContentType contentType)
	{
		super(directoryId, contentType);
		this.directoryItem.folderId = 39;
	}
}
