// Part of the stand-in for the portal's DHTML controls (outside product, not available): an action
// that GETs a URL whose XML answer (a control's toXML()) redraws that control in the page.
package com.lansadex.jscontrols.action;

import java.util.Map;

public class JSHTTPGetXMLAction extends JSAction
{
    private final String url;

    public JSHTTPGetXMLAction(String url)
    {
        this.url = url;
    }

    public String toScript(Map<String, String> tokens)
    {
        return "ptuiGet(" + urlLiteral(url, tokens) + ")";
    }
}
