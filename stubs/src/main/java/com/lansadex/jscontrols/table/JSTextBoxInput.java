// Part of the stand-in for the portal's DHTML controls (outside product, not available): a cell
// with a text box; a change that its validation handler accepts runs the table's edit action.
package com.lansadex.jscontrols.table;

import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.util.Markup;

public class JSTextBoxInput extends JSColumnValue
{
    private JSInputColumnValueState state;
    private JSAction validationHandler;

    public void setState(JSInputColumnValueState state)
    {
        this.state = state;
    }

    public void setValidationHandler(JSAction validationHandler)
    {
        this.validationHandler = validationHandler;
    }

    public void appendHTML(StringBuilder out, JSColumnValue fallback, Cell cell)
    {
        JSTextBoxInput other = (JSTextBoxInput) fallback;
        JSInputColumnValueState how = state != null || other == null ? state : other.state;
        JSAction validation = validationHandler != null || other == null ? validationHandler : other.validationHandler;
        String onchange = cell.onchange();
        if (onchange != null && validation != null)
            onchange = "if((function(){" + validation.toScript(cell.tokens) + "}).call(this)===false){this.value=this.defaultValue;return;}" + onchange;
        out.append("<input type=\"text\"");
        Markup.attr(out, "value", unescaped(valueHTML(fallback)));
        Markup.attr(out, "onchange", onchange);
        if (!cell.editable)
            out.append(" disabled");
        else if (how == JSInputColumnValueState.EDITABLE_ON_DOUBLE_CLICK)
            out.append(" readonly ondblclick=\"this.readOnly=false\" onblur=\"this.readOnly=true\"");
        out.append('>');
    }

    /** The text of an escaped value, to be escaped once more as the attribute. */
    private static String unescaped(String html)
    {
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
