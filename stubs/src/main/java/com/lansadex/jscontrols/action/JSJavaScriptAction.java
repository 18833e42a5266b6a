// Part of the stand-in for the portal's DHTML controls (outside product, not available): an action
// that runs the given script.
package com.lansadex.jscontrols.action;

import com.lansadex.jscontrols.util.Markup;

import java.util.Map;

public class JSJavaScriptAction extends JSAction
{
    private String js = "";

    public JSJavaScriptAction()
    {
    }

    public JSJavaScriptAction(String js)
    {
        setJs(js);
    }

    public void setJs(String js)
    {
        this.js = js;
    }

    public String toScript(Map<String, String> tokens)
    {
        return inputTokens(Markup.fill(js, tokens, false), false);
    }
}
