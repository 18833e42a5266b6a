// Stand-in for the portal's portlet request library (outside product, not available): the portal's
// side of a request.
package com.lansadex.remote.portlet;

import com.lansadex.remote.prc.IRemoteSession;

import java.net.MalformedURLException;

public interface IPortletContext
{
    IPortletRequest getRequest();

    IPortletResponse getResponse();

    IPortletUser getUser();

    IRemoteSession getRemotePortalSession() throws NotInRequestException, MalformedURLException;
}
