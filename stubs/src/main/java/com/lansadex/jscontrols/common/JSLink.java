// Part of the stand-in for the portal's DHTML controls (outside product, not available): a link the
// rich-text control offers to insert.
package com.lansadex.jscontrols.common;

public class JSLink
{
    private JSImage icon;
    private String linkLabel;
    private String url;

    public void setIcon(JSImage icon)
    {
        this.icon = icon;
    }

    public JSImage getIcon()
    {
        return icon;
    }

    public void setLinkLabel(String linkLabel)
    {
        this.linkLabel = linkLabel;
    }

    public String getLinkLabel()
    {
        return linkLabel;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public String getURL()
    {
        return url;
    }
}
