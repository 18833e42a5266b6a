// Part of the stand-in for the portal's DHTML controls (outside product, not available): a panel
// that shows a control.
package com.lansadex.jscontrols.layout;

import com.lansadex.jscontrols.util.Markup;

public class JSComponentPanel implements IPanel
{
    private final IPanelNestableComponent component;
    private String cssText;

    public JSComponentPanel(IPanelNestableComponent component)
    {
        this.component = component;
    }

    public void setCssText(String cssText)
    {
        this.cssText = cssText;
    }

    public String toHTML()
    {
        StringBuilder out = new StringBuilder("<div");
        Markup.attr(out, "style", cssText);
        return out.append('>').append(component.toHTML()).append("</div>").toString();
    }
}
