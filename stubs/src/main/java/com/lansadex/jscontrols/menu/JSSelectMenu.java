// Part of the stand-in for the portal's DHTML controls (outside product, not available): a menu
// drawn as a select element; choosing an entry runs its action.
package com.lansadex.jscontrols.menu;

import com.lansadex.jscontrols.util.Markup;

import java.util.Arrays;
import java.util.Map;

public class JSSelectMenu extends JSMenu
{
    private boolean disabled;

    public JSSelectMenu()
    {
    }

    public JSSelectMenu(JSMenuItem[] items)
    {
        this.items.addAll(Arrays.asList(items));
    }

    public void setIsDisabled(Boolean disabled)
    {
        this.disabled = Boolean.TRUE.equals(disabled);
    }

    /**
     * Appends the select. With a prompt, the prompt is its first entry and the select returns to it
     * after each choice; without one, the chosen entry stays shown.
     */
    public void appendSelect(StringBuilder out, Map<String, String> tokens, String prompt)
    {
        String onchange = "var s=this.value;" + (prompt != null ? "this.selectedIndex=0;" : "") + "if(s)(new Function(s)).call(this);";
        out.append("<select");
        Markup.attr(out, "onchange", onchange);
        out.append(disabled ? " disabled>" : ">");
        if (prompt != null)
            out.append("<option value=\"\">").append(Markup.html(prompt)).append("</option>");
        appendOptions(out, tokens);
        out.append("</select>");
    }
}
