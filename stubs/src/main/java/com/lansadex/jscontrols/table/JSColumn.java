// Part of the stand-in for the portal's DHTML controls (outside product, not available): a table
// column: its header, alignment, width, whether it sorts, and the value its cells default to.
package com.lansadex.jscontrols.table;

public class JSColumn
{
    String id;
    String name;
    String align;
    String width;
    boolean sortable;
    JSColumnValue columnValue;

    public void setId(String id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setAlign(String align)
    {
        this.align = align;
    }

    public void setWidth(String width)
    {
        this.width = width;
    }

    public void setIsSortable(Boolean sortable)
    {
        this.sortable = Boolean.TRUE.equals(sortable);
    }

    public void setColumnValue(JSColumnValue columnValue)
    {
        this.columnValue = columnValue;
    }
}
