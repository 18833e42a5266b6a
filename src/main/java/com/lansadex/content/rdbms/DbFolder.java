/*
 * Directory content typed as FOLDER; the no-argument constructor passes id -1.
 */
package com.lansadex.content.rdbms;

public class DbFolder
	extends DbDirectoryContent
{
	public DbFolder()
	{
		this(-1);
	}

	public DbFolder(int folderId)
	{
		super(folderId, DbDirectoryItem.Types.FOLDER);
	}

	public DbFolder(DbDirectoryItem item)
	{
		super(item);
	}
}
