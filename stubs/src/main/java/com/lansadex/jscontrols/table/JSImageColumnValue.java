// Part of the stand-in for the portal's DHTML controls (outside product, not available): a cell
// showing an image followed by its value.
package com.lansadex.jscontrols.table;

import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.util.Markup;

public class JSImageColumnValue extends JSColumnValue
{
    private JSImage image;
    private String tooltip;

    public JSImageColumnValue(String value)
    {
        this.value = value;
    }

    public JSImageColumnValue(JSImage image)
    {
        this.image = image;
    }

    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    public void appendHTML(StringBuilder out, JSColumnValue fallback, Cell cell)
    {
        JSImageColumnValue other = (JSImageColumnValue) fallback;
        JSImage shown = image != null ? image : other != null ? other.image : null;
        String title = tooltip != null ? tooltip : other != null ? other.tooltip : null;
        out.append("<span");
        Markup.attr(out, "title", title);
        out.append('>');
        if (shown != null)
            shown.appendHTML(out);
        out.append(' ').append(valueHTML(null)).append("</span>");
    }
}
