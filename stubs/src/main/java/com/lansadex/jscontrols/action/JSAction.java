// Part of the stand-in for the portal's DHTML controls (outside product, not available): an action
// a control runs, rendered as a script statement or a link. The ${...} tokens in it are filled with
// the values of the row, column or control it is drawn for; ${TEXTBOX.value} and
// ${CHECKBOX.isChecked} take the value of the input the action is drawn on.
package com.lansadex.jscontrols.action;

import com.lansadex.jscontrols.util.Markup;

import java.util.Map;

public abstract class JSAction
{
    /** The script statement that runs the action. */
    public abstract String toScript(Map<String, String> tokens);

    /** The URL a link for the action loads; "#" when the action is a script. */
    public String toHref(Map<String, String> tokens)
    {
        return "#";
    }

    public void appendLink(StringBuilder out, String innerHTML, Map<String, String> tokens)
    {
        String href = toHref(tokens);
        out.append("<a href=\"").append(Markup.html(href)).append('"');
        if (href.equals("#"))
            Markup.attr(out, "onclick", toScript(tokens) + ";return false;");
        out.append('>').append(innerHTML).append("</a>");
    }

    /** The given text as a script string body, with the input tokens read from the input element. */
    protected static String inputTokens(String jsText, boolean url)
    {
        String value = url ? "'+encodeURIComponent(this.value)+'" : "'+this.value+'";
        return jsText.replace("${TEXTBOX.value}", value).replace("${CHECKBOX.isChecked}", "'+this.checked+'");
    }

    /** A script string literal of the URL, tokens filled. */
    protected static String urlLiteral(String url, Map<String, String> tokens)
    {
        return "'" + inputTokens(Markup.js(Markup.fill(url, tokens, true)), true) + "'";
    }
}
