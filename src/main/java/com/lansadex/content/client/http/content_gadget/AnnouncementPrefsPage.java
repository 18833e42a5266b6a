/*
 * Page model for the announcement gadget preferences, filled by AnnouncementPrefs.updatePage and
 * read through the getters.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.PortalPage;

public class AnnouncementPrefsPage extends PortalPage
{

	public AnnouncementPrefsPage(String message)
	{
		super(message);
		// The defaults are empty strings, so a page built only from an error message still returns
		// non-null values. The exception is lastPublishedBy, which stays null unless set.
		gadgetName = "";
		itemName = "";
		itemId = "";
		lastPublished = "";
		versionNumber = "";
	}

	public AnnouncementPrefsPage(HttpClient client)
	{
		super(client);
		gadgetName = "";
		itemName = "";
		itemId = "";
		lastPublished = "";
		versionNumber = "";
	}

	public String getGadgetName()
	{
		return gadgetName;
	}

	public String getItemId()
	{
		return itemId;
	}

	public String getItemName()
	{
		return itemName;
	}

	public String getLastPublished()
	{
		return lastPublished;
	}

	public String getLastPublishedBy()
	{
		return lastPublishedBy;
	}
	
	public String getVersionNumber()
	{
		return versionNumber;
	}

	String gadgetName;
	String itemName;
	String itemId;
	String lastPublished;
	String lastPublishedBy;
	String versionNumber;
}
