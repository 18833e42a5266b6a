/*
 * Editor page holding the portlet alignment, portal style and per-language stylesheet map that
 * PortletBaseClient.updatePage sets directly.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.EditorPage;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.remote.prc.Alignment;

import java.util.Properties;

public class PortletBasePage extends EditorPage
{
    /**
     * Keys have the language suffix removed, such as "Main"; null when nothing matched.
     */
    Properties styleMap = null;
    Alignment portletAlignment;
    String portalStyle = null;

    public PortletBasePage(String title)
    {
        super(title);
    }

    public PortletBasePage(HttpClient client)
    {
        super(client);
    }

    public Properties getStyleMap()
    {
        return styleMap;
    }

    public Alignment getPortletAlignment()
    {
        return portletAlignment;
    }

    public String getPortalStyle()
    {
        return portalStyle;
    }
}
