// Stand-in for the portal remote API's portlet template (outside product, not available).
package com.lansadex.remote.prc;

public interface IPortletTemplate
{
    Alignment getAlignment();
}
