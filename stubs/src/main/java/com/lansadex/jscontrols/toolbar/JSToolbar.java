// Part of the stand-in for the portal's DHTML controls (outside product, not available): a toolbar,
// drawn row by row with each row's right-aligned entries after its left-aligned ones. With its
// standalone features disabled (a toolbar inside a table row) it is drawn without container or
// script.
package com.lansadex.jscontrols.toolbar;

import com.lansadex.jscontrols.JSStandaloneComponent;
import com.lansadex.jscontrols.common.JSHorizontalAlignment;
import com.lansadex.jscontrols.layout.IPanelNestableComponent;
import com.lansadex.jscontrols.util.Markup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class JSToolbar extends JSStandaloneComponent implements IPanelNestableComponent
{
    private final List<JSToolbarItem> items = new ArrayList<JSToolbarItem>();
    private boolean standaloneFeaturesDisabled;

    public void addButton(JSToolbarItem item)
    {
        items.add(item);
    }

    public void setButtons(JSToolbarItem[] buttons)
    {
        items.clear();
        items.addAll(Arrays.asList(buttons));
    }

    public void setStandaloneFeaturesDisabled(boolean disabled)
    {
        standaloneFeaturesDisabled = disabled;
    }

    public String toHTML()
    {
        if (!standaloneFeaturesDisabled)
            return super.toHTML();
        StringBuilder out = new StringBuilder();
        appendInner(out);
        return out.toString();
    }

    protected void appendInner(StringBuilder out)
    {
        appendItems(out, tokens());
    }

    public void appendItems(StringBuilder out, Map<String, String> tokens)
    {
        List<JSToolbarItem> sorted = new ArrayList<JSToolbarItem>(items);
        sorted.sort(Comparator.comparingInt((JSToolbarItem item) -> item.yIndex).thenComparingInt(item -> item.xIndex));
        out.append("<div role=\"toolbar\"");
        Markup.attr(out, "id", innerId());
        out.append('>');
        for (int i = 0; i < sorted.size(); )
        {
            int row = sorted.get(i).yIndex;
            StringBuilder left = new StringBuilder();
            StringBuilder right = new StringBuilder();
            for (; i < sorted.size() && sorted.get(i).yIndex == row; i++)
            {
                JSToolbarItem item = sorted.get(i);
                item.appendHTML(item.align == JSHorizontalAlignment.RIGHT ? right : left, tokens);
            }
            out.append("<div>");
            if (right.length() > 0)
                out.append("<span style=\"float:right\">").append(right).append("</span>");
            out.append(left).append("</div>");
        }
        out.append("</div>");
    }
}
