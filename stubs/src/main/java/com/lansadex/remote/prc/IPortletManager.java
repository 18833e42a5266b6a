// Stand-in for the portal remote API's portlet manager (outside product, not available).
package com.lansadex.remote.prc;

public interface IPortletManager
{
    IPortlet getPortletInstance(int portletId) throws NoSuchObjectException;

    IPortlet createPortletInstance(int folderId, int templateId) throws NoSuchObjectException;
}
