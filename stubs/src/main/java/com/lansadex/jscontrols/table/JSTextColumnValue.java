// Part of the stand-in for the portal's DHTML controls (outside product, not available): a cell
// showing its value.
package com.lansadex.jscontrols.table;

public class JSTextColumnValue extends JSColumnValue
{
    public JSTextColumnValue(String value)
    {
        this.value = value;
    }

    public void appendHTML(StringBuilder out, JSColumnValue fallback, Cell cell)
    {
        out.append(valueHTML(fallback));
    }
}
