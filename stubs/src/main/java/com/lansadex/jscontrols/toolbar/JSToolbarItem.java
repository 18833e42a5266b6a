// Part of the stand-in for the portal's DHTML controls (outside product, not available): an entry
// of a toolbar, placed by its row (y) and column (x) and aligned left or right in its row.
package com.lansadex.jscontrols.toolbar;

import com.lansadex.jscontrols.common.JSHorizontalAlignment;

import java.util.Map;

public abstract class JSToolbarItem
{
    int xIndex;
    int yIndex;
    JSHorizontalAlignment align = JSHorizontalAlignment.LEFT;

    public void setXIndex(int xIndex)
    {
        this.xIndex = xIndex;
    }

    public void setYIndex(int yIndex)
    {
        this.yIndex = yIndex;
    }

    public void setAlign(JSHorizontalAlignment align)
    {
        this.align = align;
    }

    public abstract void appendHTML(StringBuilder out, Map<String, String> tokens);
}
