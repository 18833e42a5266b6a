// Part of the stand-in for the portal's DHTML controls (outside product, not available): a cell
// with a checkbox; changing it runs the table's edit action.
package com.lansadex.jscontrols.table;

import com.lansadex.jscontrols.util.Markup;

public class JSCheckboxInput extends JSColumnValue
{
    private Boolean checked;
    private Boolean disabled;
    private JSInputColumnValueState state;

    public void setIsChecked(Boolean checked)
    {
        this.checked = checked;
    }

    public void setIsDisabled(Boolean disabled)
    {
        this.disabled = disabled;
    }

    public void setState(JSInputColumnValueState state)
    {
        this.state = state;
    }

    public void appendHTML(StringBuilder out, JSColumnValue fallback, Cell cell)
    {
        JSCheckboxInput other = (JSCheckboxInput) fallback;
        boolean isChecked = Boolean.TRUE.equals(checked != null || other == null ? checked : other.checked);
        boolean isDisabled = Boolean.TRUE.equals(disabled != null || other == null ? disabled : other.disabled) || !cell.editable;
        JSInputColumnValueState how = state != null || other == null ? state : other.state;
        out.append("<input type=\"checkbox\"");
        Markup.attr(out, "onchange", cell.onchange());
        if (how == JSInputColumnValueState.EDITABLE_ON_DOUBLE_CLICK)
            out.append(" onclick=\"return this.dataset.edit=='1'\" ondblclick=\"this.dataset.edit='1'\"");
        out.append(isChecked ? " checked" : "").append(isDisabled ? " disabled>" : ">");
    }
}
