/*
 * Signals a portlet that could not be found, using a fixed reason tag with no replacement
 * parameters.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.util.portal.PortletId;

public class    DataPortletNotFoundException
        extends DataNotFoundException
{
    public DataPortletNotFoundException(PortletId portletId)
    {
        super(null, "DataPortletNotFoundException", null);
    }
}
