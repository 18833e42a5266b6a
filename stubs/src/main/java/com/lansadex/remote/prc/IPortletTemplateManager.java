// Stand-in for the portal remote API's portlet template manager (outside product, not available).
package com.lansadex.remote.prc;

public interface IPortletTemplateManager
{
    IPortletTemplate getPortletTemplate(int templateId) throws NoSuchObjectException;
}
