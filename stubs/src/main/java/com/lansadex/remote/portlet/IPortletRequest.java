// Stand-in for the portal's portlet request library (outside product, not available): what the
// portal sends with a request.
package com.lansadex.remote.portlet;

import java.net.URL;
import java.util.Map;

public interface IPortletRequest
{
    boolean isGatewayed();

    URL getImageServerURI();

    URL getStylesheetURI();

    URL getReturnURI();

    URL getRemoteAPIEndpoint();

    String getLoginToken();

    int getPortletID();

    int getCommunityID();

    int getPageID() throws NotInRequestException;

    String getSettingValue(SettingType type, String name);

    Map getSettingCollection(SettingType type);
}
