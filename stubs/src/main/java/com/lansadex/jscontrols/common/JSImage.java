// Part of the stand-in for the portal's DHTML controls (outside product, not available): an image a
// control shows, drawn as an img element.
package com.lansadex.jscontrols.common;

import com.lansadex.jscontrols.util.Markup;

public class JSImage
{
    private String imgSrc;
    private String altText;
    private Integer border;
    private String imgHeight;
    private String imgWidth;
    private String tooltip;
    private String align;

    public JSImage()
    {
    }

    public JSImage(String imgSrc)
    {
        this.imgSrc = imgSrc;
    }

    public void setImgSrc(String imgSrc)
    {
        this.imgSrc = imgSrc;
    }

    public String getImgSrc()
    {
        return imgSrc;
    }

    public void setAltText(String altText)
    {
        this.altText = altText;
    }

    public void setBorder(int border)
    {
        this.border = border;
    }

    public void setImgHeight(String imgHeight)
    {
        this.imgHeight = imgHeight;
    }

    public void setImgWidth(String imgWidth)
    {
        this.imgWidth = imgWidth;
    }

    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    public String getTooltip()
    {
        return tooltip;
    }

    public void setAlign(String align)
    {
        this.align = align;
    }

    public void appendHTML(StringBuilder out)
    {
        out.append("<img");
        Markup.attr(out, "src", imgSrc);
        Markup.attr(out, "alt", altText != null ? altText : tooltip != null ? tooltip : "");
        Markup.attr(out, "title", tooltip);
        Markup.attr(out, "border", border);
        Markup.attr(out, "width", imgWidth);
        Markup.attr(out, "height", imgHeight);
        Markup.attr(out, "align", align);
        out.append('>');
    }
}
