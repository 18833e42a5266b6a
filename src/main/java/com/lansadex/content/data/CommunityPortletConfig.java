package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.portal.CommunityId;

/**
 * Portlet settings for one community page, built on a content item.
 */
public interface CommunityPortletConfig extends Folderable, Editable, Nameable
{
	// Returns internal portlet config data object
	PortletConfig getPortletConfig() throws DataException;

	// Returns full content item from which portlet config is based
	ContentItem getItem() throws DataException;
	void setItem(ContentItem item) throws DataException;
	
	// Returns community and page ID info for this config
	CommunityId getCommunityId() throws DataException;
	String getCommunityName() throws DataException;
	int getPageId() throws DataException;
}
