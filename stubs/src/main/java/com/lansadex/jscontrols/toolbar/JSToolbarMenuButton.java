// Part of the stand-in for the portal's DHTML controls (outside product, not available): a toolbar
// button with a menu of further actions beside it.
package com.lansadex.jscontrols.toolbar;

import com.lansadex.jscontrols.menu.JSSelectMenu;

import java.util.Map;

public class JSToolbarMenuButton extends JSToolbarButton
{
    private JSSelectMenu menu = new JSSelectMenu();

    public void setMenu(JSSelectMenu menu)
    {
        this.menu = menu;
    }

    public void appendHTML(StringBuilder out, Map<String, String> tokens)
    {
        if (action != null || image != null)
            super.appendHTML(out, tokens);
        menu.appendSelect(out, tokens, text != null ? text : tooltip != null ? tooltip : "");
    }
}
