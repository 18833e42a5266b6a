// Stand-in for the portal's portlet request library (outside product, not available): the user the
// portal sends the request for.
package com.lansadex.remote.portlet;

import java.util.Enumeration;

public interface IPortletUser
{
    int getUserID();

    String getUserName();

    Enumeration getActivityRights();
}
