/*
 * Duplicate error for a portlet, with the fixed reason key "DataDuplicatePortletException".
 */
package com.lansadex.content.data.error;

import com.lansadex.content.util.portal.PortletId;

public class DataDuplicatePortletException extends DataDuplicateException
{
  public DataDuplicatePortletException(PortletId portletId)
  {
    super(null, "DataDuplicatePortletException", null);
  }
}
