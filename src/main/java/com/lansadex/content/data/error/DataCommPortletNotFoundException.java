/*
 * Not-found error for a portlet within a community, using the reason key
 * "DataCommPortletNotFoundException" with no debug message or parameters.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.util.portal.CommunityId;
import com.lansadex.content.util.portal.PortletId;

public class DataCommPortletNotFoundException extends DataNotFoundException
{
  public DataCommPortletNotFoundException(PortletId portletId, CommunityId communityId)
  {
    super(null, "DataCommPortletNotFoundException", null);
  }
}
