// Part of the stand-in for the portal's DHTML controls (outside product, not available): a
// separator between toolbar entries.
package com.lansadex.jscontrols.toolbar;

import java.util.Map;

public class JSToolbarDivider extends JSToolbarItem
{
    public void appendHTML(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<span role=\"separator\"> | </span>");
    }
}
