/*
 * Base bean for content service objects, holding a name, UUID, path and containing-folder UUID.
 * Each field is null until its setter runs, and no setter checks its input.
 */
package com.lansadex.content.service.api;

import java.io.Serializable;

public class CSObject implements Serializable
{
	private String _name;
	private String _uuid;
	private String _path;
	private String _containingFolderUUID;
	
	
	public void setName( String name )
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public void setUUID( String uuid )
	{
		_uuid = uuid;
	}

	public String getUUID()
	{
		return _uuid;
	}

	public String getPath()
	{
		return _path;
	}

	public void setPath( String path )
	{
		_path = path;
	}

	public String getContainingFolderUUID()
	{
		return _containingFolderUUID;
	}

	public void setContainingFolderUUID( String folderUUID )
	{
		_containingFolderUUID = folderUUID;
	}

	
}
