// Part of the stand-in for the portal's DHTML controls (outside product, not available): a menu
// entry that opens a submenu.
package com.lansadex.jscontrols.menu;

import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.util.Markup;

import java.util.Map;

public class JSCascadingMenuItem extends JSMenuItem
{
    private String text;
    private JSImage image;
    private JSMenu menu = new JSMenu();

    public void setText(String text)
    {
        this.text = text;
    }

    public void setImage(JSImage image)
    {
        this.image = image;
    }

    public void setMenu(JSMenu menu)
    {
        this.menu = menu;
    }

    public void appendListItem(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<li>");
        if (image != null)
            image.appendHTML(out);
        out.append(Markup.html(text));
        menu.appendList(out, tokens);
        out.append("</li>");
    }

    public void appendOption(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<optgroup");
        Markup.attr(out, "label", text == null ? "" : text);
        out.append('>');
        menu.appendOptions(out, tokens);
        out.append("</optgroup>");
    }
}
