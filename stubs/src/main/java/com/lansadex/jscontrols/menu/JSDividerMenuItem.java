// Part of the stand-in for the portal's DHTML controls (outside product, not available): a line
// between menu entries.
package com.lansadex.jscontrols.menu;

import java.util.Map;

public class JSDividerMenuItem extends JSMenuItem
{
    public void appendListItem(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<li role=\"separator\"><hr></li>");
    }

    public void appendOption(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<option disabled>&mdash;&mdash;&mdash;</option>");
    }
}
