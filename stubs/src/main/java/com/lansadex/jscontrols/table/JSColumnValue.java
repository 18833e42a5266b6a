// Part of the stand-in for the portal's DHTML controls (outside product, not available): the
// content of a table cell. Its value is markup (callers escape text; a value wrapped in <html-frag>
// is a fragment shown as it is). What a row's value leaves unset is taken from the value of the
// same kind that its row type or column gives.
package com.lansadex.jscontrols.table;

import com.lansadex.jscontrols.action.JSAction;

import java.util.Map;

public abstract class JSColumnValue
{
    protected String value;

    public void setValue(String value)
    {
        this.value = value;
    }

    /** Appends the cell's content; fallback is a value of the same class or null. */
    public abstract void appendHTML(StringBuilder out, JSColumnValue fallback, Cell cell);

    protected String valueHTML(JSColumnValue fallback)
    {
        String html = value != null ? value : fallback != null ? fallback.value : null;
        if (html == null)
            return "";
        if (html.startsWith("<html-frag>") && html.endsWith("</html-frag>"))
            return html.substring("<html-frag>".length(), html.length() - "</html-frag>".length());
        return html;
    }

    /** Where a value is drawn: the row's tokens, the row's edit action, and whether rows can be edited. */
    public static class Cell
    {
        final Map<String, String> tokens;
        final JSAction editAction;
        final boolean editable;

        Cell(Map<String, String> tokens, JSAction editAction, boolean editable)
        {
            this.tokens = tokens;
            this.editAction = editAction;
            this.editable = editable;
        }

        String onchange()
        {
            return editable && editAction != null ? editAction.toScript(tokens) : null;
        }
    }
}
