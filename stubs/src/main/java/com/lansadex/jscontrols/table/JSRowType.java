// Part of the stand-in for the portal's DHTML controls (outside product, not available): the cell
// values a row of this type defaults to.
package com.lansadex.jscontrols.table;

public class JSRowType
{
    JSColumnValue[] columnValues = new JSColumnValue[0];

    public void setColumnValues(JSColumnValue[] columnValues)
    {
        this.columnValues = columnValues;
    }
}
