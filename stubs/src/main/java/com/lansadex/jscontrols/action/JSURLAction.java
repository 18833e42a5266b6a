// Part of the stand-in for the portal's DHTML controls (outside product, not available): an action
// that loads a URL in the window.
package com.lansadex.jscontrols.action;

import com.lansadex.jscontrols.util.Markup;

import java.util.Map;

public class JSURLAction extends JSAction
{
    private final String url;

    public JSURLAction(String url)
    {
        this.url = url;
    }

    public String toScript(Map<String, String> tokens)
    {
        return "location.href=" + urlLiteral(url, tokens);
    }

    public String toHref(Map<String, String> tokens)
    {
        return Markup.fill(url, tokens, true);
    }
}
