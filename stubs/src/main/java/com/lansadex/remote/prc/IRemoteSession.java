// Stand-in for the portal remote API's session (outside product, not available) of a logged-in
// portal user.
package com.lansadex.remote.prc;

import com.lansadex.remote.prc.search.ISearchFactory;

public interface IRemoteSession
{
    IUserManager getUserManager();

    IPortletManager getPortletManager();

    IPortletTemplateManager getPortletTemplateManager();

    IObjectManager getObjectManager(ObjectClass objectClass);

    IDocumentManager getDocumentManager();

    ISearchFactory getSearchFactory();

    String getLoginToken();

    String getEndpointURI();

    String getAPIVersion();
}
