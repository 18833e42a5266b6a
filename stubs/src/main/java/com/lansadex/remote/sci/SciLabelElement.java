// Stand-in for the portal's admin editor library (outside product, not available): a line of text.
package com.lansadex.remote.sci;

import org.w3c.dom.Element;

public class SciLabelElement extends SciElement
{
    private final TypeStyle style;

    public SciLabelElement(String text, TypeStyle style)
    {
        super(null, text);
        this.style = style;
    }

    void render(Element root)
    {
        text(append(root, "span", "class", style.name().toLowerCase()), label);
    }
}
