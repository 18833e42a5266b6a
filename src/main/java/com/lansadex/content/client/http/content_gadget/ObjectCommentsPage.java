/*
 * Holds the values updatePage sets for the comments view: the selected group and object indexes
 * (-1 for none), name, comments, icon file, directory category and editing flag. The fields are
 * package-private so ObjectCommentsClient can set them directly, and other callers read them only
 * through getters.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.PortalPage;

public class ObjectCommentsPage extends PortalPage
{
	int category;
	String name = "";
	String imageFilename = "";
	int groupIndex = -1;
	int objectIndex = -1;
	String comments = "";
	boolean amEditing = true;

	public ObjectCommentsPage( String message )
	{
		super( message );
	}

	public ObjectCommentsPage( HttpClient client )
	{
		super( client );
	}

	public int getObjectCategory()
	{
		return category;
	}

	public String getName()
	{
		return name;
	}

	public String getImageFilename()
	{
		return imageFilename;
	}

	public int getGroupIndex()
	{
		return groupIndex;
	}

	public int getObjectIndex()
	{
		return objectIndex;
	}

	public String getComments()
	{
		return comments;
	}

	public boolean amEditing()
	{
		return amEditing;
	}
}
