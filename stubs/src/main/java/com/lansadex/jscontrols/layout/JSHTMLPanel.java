// Part of the stand-in for the portal's DHTML controls (outside product, not available): a panel
// that shows the given markup, or the page at its source URL in a frame named after the panel.
package com.lansadex.jscontrols.layout;

import com.lansadex.jscontrols.util.Markup;

public class JSHTMLPanel implements IPanel
{
    private String cssText;
    private String innerHTML = "";
    private String objName;
    private String srcURL;

    public void setCssText(String cssText)
    {
        this.cssText = cssText;
    }

    public void setInnerHTML(String innerHTML)
    {
        this.innerHTML = innerHTML;
    }

    public void setObjName(String objName)
    {
        this.objName = objName;
    }

    public void setSrcURL(String srcURL)
    {
        this.srcURL = srcURL;
    }

    public String toHTML()
    {
        StringBuilder out = new StringBuilder("<div");
        Markup.attr(out, "id", objName);
        Markup.attr(out, "style", cssText);
        out.append('>');
        if (srcURL == null)
            return out.append(innerHTML).append("</div>").toString();
        out.append("<iframe width=\"100%\"");
        Markup.attr(out, "name", objName);
        Markup.attr(out, "src", srcURL);
        return out.append('>').append(innerHTML).append("</iframe></div>").toString();
    }
}
