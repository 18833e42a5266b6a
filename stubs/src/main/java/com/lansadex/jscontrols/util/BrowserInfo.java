// Part of the stand-in for the portal's DHTML controls (outside product, not available): the
// browser a control is drawn for, from its user agent.
package com.lansadex.jscontrols.util;

public class BrowserInfo
{
    private final String userAgent;

    public BrowserInfo(String userAgent)
    {
        this.userAgent = userAgent == null ? "" : userAgent;
    }

    /** Whether the browser edits text with a selection the controls' scripts can read. */
    public boolean hasTextSelection()
    {
        return !userAgent.contains("MSIE");
    }
}
