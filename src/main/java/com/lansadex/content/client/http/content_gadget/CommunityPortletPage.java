/*
 * Holds the values CommunityPortletClient.updatePage computes, exposed through getters for
 * rendering. Every field stays null when the page is built from a message alone.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.HttpClient;

public class CommunityPortletPage extends PortletBasePage
{
	// Display the page
	public CommunityPortletPage(String message) {super(message);}

	// Initialize the page's api
	public CommunityPortletPage(HttpClient client) {super(client);}

	String defaultPortletItemId = null;
	String commCustComments = null;
	String defaultPortalStyleName = null;
	PortletClient.InlinePortletObjectUiObject communityPortletItem = null;
	/**
	 * Never null on a client-built page: updatePage stores "" when no preview is pending.
	 */
	String previewUrl = null;

	public String getDefaultPortletItemId()
	{
		return defaultPortletItemId;
	}

	public String getComments()
	{
		return commCustComments;
	}

	public String getDefaultPortalStyleName()
	{
		return defaultPortalStyleName;
	}

	public PortletClient.InlinePortletObjectUiObject getCommunityPortletItem()
	{
		return communityPortletItem;
	}

	public String getPreviewUrl()
	{
		return previewUrl;
	}

}
