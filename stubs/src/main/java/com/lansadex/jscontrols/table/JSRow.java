// Part of the stand-in for the portal's DHTML controls (outside product, not available): a table
// row: its cell values, ids (the ${ROW.id} and ${ROW.id2} of its actions), selection, type and the
// toolbar drawn at its end.
package com.lansadex.jscontrols.table;

import com.lansadex.jscontrols.toolbar.JSToolbar;

public class JSRow
{
    JSColumnValue[] columnValues = new JSColumnValue[0];
    String id;
    String id2;
    boolean selected;
    JSToolbar rightRowToolbar;
    int rowTypeIndex = -1;

    public void setColumnValues(JSColumnValue[] columnValues)
    {
        this.columnValues = columnValues;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setId2(String id2)
    {
        this.id2 = id2;
    }

    public void setIsSelected(Boolean selected)
    {
        this.selected = Boolean.TRUE.equals(selected);
    }

    public void setRightRowToolbar(JSToolbar rightRowToolbar)
    {
        this.rightRowToolbar = rightRowToolbar;
    }

    public void setRowTypeIndex(int rowTypeIndex)
    {
        this.rowTypeIndex = rowTypeIndex;
    }
}
