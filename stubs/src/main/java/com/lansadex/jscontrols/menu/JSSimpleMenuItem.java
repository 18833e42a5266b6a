// Part of the stand-in for the portal's DHTML controls (outside product, not available): a menu
// entry that runs an action. Its text is markup, as its callers give it (escaped names in spans).
package com.lansadex.jscontrols.menu;

import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.util.Markup;

import java.util.Map;

public class JSSimpleMenuItem extends JSMenuItem
{
    private String text;
    private JSImage image;
    private JSAction action;
    private boolean disabled;
    private boolean selected;
    private String objName;

    public void setText(String text)
    {
        this.text = text;
    }

    public void setImage(JSImage image)
    {
        this.image = image;
    }

    public void setAction(JSAction action)
    {
        this.action = action;
    }

    public void setIsDisabled(Boolean disabled)
    {
        this.disabled = Boolean.TRUE.equals(disabled);
    }

    public void setIsSelected(Boolean selected)
    {
        this.selected = Boolean.TRUE.equals(selected);
    }

    public void setObjName(String objName)
    {
        this.objName = objName;
    }

    public void appendListItem(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<li");
        Markup.attr(out, "id", objName);
        Markup.attr(out, "aria-selected", selected ? "true" : null);
        Markup.attr(out, "aria-disabled", disabled ? "true" : null);
        out.append('>');
        StringBuilder label = new StringBuilder();
        if (image != null)
            image.appendHTML(label);
        label.append(text == null ? "" : text);
        if (action != null && !disabled)
            action.appendLink(out, label.toString(), tokens);
        else
            out.append(label);
        out.append("</li>");
    }

    public void appendOption(StringBuilder out, Map<String, String> tokens)
    {
        out.append("<option");
        Markup.attr(out, "id", objName);
        Markup.attr(out, "value", action != null ? action.toScript(tokens) : "");
        out.append(selected ? " selected" : "").append(disabled ? " disabled" : "");
        out.append('>').append(text == null ? "" : text).append("</option>");
    }
}
