// Part of the stand-in for the portal's DHTML controls (outside product, not available): panels
// laid out in a table, one row each (VERTICAL) or one cell each (HORIZONTAL), sized as given ("*"
// takes the rest); resizable panels can be resized by the user.
package com.lansadex.jscontrols.layout;

import com.lansadex.jscontrols.JSStandaloneComponent;
import com.lansadex.jscontrols.util.Markup;

public class JSPanelSet extends JSStandaloneComponent implements IPanel
{
    private IPanel[] panels = new IPanel[0];
    private String[] panelSizes = new String[0];
    private boolean resizable;
    private JSPanelSetOrientation orientation = JSPanelSetOrientation.VERTICAL;

    public void setPanels(IPanel[] panels)
    {
        this.panels = panels;
    }

    public void setPanelSizes(String[] panelSizes)
    {
        this.panelSizes = panelSizes;
    }

    public void setArePanelsResizable(Boolean resizable)
    {
        this.resizable = Boolean.TRUE.equals(resizable);
    }

    public void setContainerStyle(String containerStyle)
    {
        this.containerStyle = containerStyle;
    }

    public void setOrientation(JSPanelSetOrientation orientation)
    {
        this.orientation = orientation;
    }

    protected void appendInner(StringBuilder out)
    {
        boolean vertical = orientation == JSPanelSetOrientation.VERTICAL;
        out.append("<table width=\"100%\"");
        Markup.attr(out, "id", innerId());
        out.append(vertical ? ">" : "><tr>");
        for (int i = 0; i < panels.length; i++)
        {
            String size = i < panelSizes.length && !"*".equals(panelSizes[i]) ? panelSizes[i] : null;
            out.append(vertical ? "<tr><td" : "<td");
            Markup.attr(out, vertical ? "height" : "width", size);
            out.append(" valign=\"top\">");
            if (resizable)
                out.append("<div style=\"resize:").append(vertical ? "vertical" : "horizontal").append(";overflow:auto\">");
            out.append(panels[i].toHTML());
            out.append(resizable ? "</div></td>" : "</td>").append(vertical ? "</tr>" : "");
        }
        out.append(vertical ? "</table>" : "</tr></table>");
    }
}
