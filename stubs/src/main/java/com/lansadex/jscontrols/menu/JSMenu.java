// Part of the stand-in for the portal's DHTML controls (outside product, not available): a menu,
// drawn as a list of its entries.
package com.lansadex.jscontrols.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSMenu
{
    protected final List<JSMenuItem> items = new ArrayList<JSMenuItem>();

    public void addMenuItem(JSMenuItem item)
    {
        items.add(item);
    }

    public void appendList(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<ul role=\"menu\">");
        for (JSMenuItem item : items)
            item.appendListItem(out, tokens);
        out.append("</ul>");
    }

    public void appendOptions(StringBuilder out, Map<String, String> tokens)
    {
        for (JSMenuItem item : items)
            item.appendOption(out, tokens);
    }
}
