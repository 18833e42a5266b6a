// Part of the stand-in for the portal's DHTML controls (outside product, not available): a toolbar
// button that runs an action, drawn as a button element named after the button.
package com.lansadex.jscontrols.toolbar;

import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.util.Markup;

import java.util.Map;

public class JSToolbarButton extends JSToolbarItem
{
    protected String objName;
    protected JSImage image;
    protected JSAction action;
    protected boolean disabled;
    protected String text;
    protected String tooltip;

    public void setObjName(String objName)
    {
        this.objName = objName;
    }

    public void setImage(JSImage image)
    {
        this.image = image;
    }

    public JSImage getImage()
    {
        return image;
    }

    public void setAction(JSAction action)
    {
        this.action = action;
    }

    public void setIsDisabled(Boolean disabled)
    {
        this.disabled = Boolean.TRUE.equals(disabled);
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    public void appendHTML(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<button type=\"button\"");
        Markup.attr(out, "id", objName);
        Markup.attr(out, "title", tooltip != null ? tooltip : image != null ? image.getTooltip() : null);
        if (action != null)
            Markup.attr(out, "onclick", action.toScript(tokens));
        out.append(disabled ? " disabled>" : ">");
        if (image != null)
            image.appendHTML(out);
        out.append(Markup.html(text)).append("</button>");
    }
}
