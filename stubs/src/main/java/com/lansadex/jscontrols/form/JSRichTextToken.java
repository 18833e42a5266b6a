// Part of the stand-in for the portal's DHTML controls (outside product, not available): markup the
// rich-text control's preview shows as a marked label; token is a regular expression over the
// markup.
package com.lansadex.jscontrols.form;

public class JSRichTextToken
{
    final String token;
    final String label;
    String style;
    String tooltip;

    public JSRichTextToken(String token, String label)
    {
        this.token = token;
        this.label = label;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }
}
