// Part of the stand-in for the portal's DHTML controls (outside product, not available): a tree
// node, drawn as a list item with its children in a nested list.
package com.lansadex.jscontrols.tree;

import com.lansadex.jscontrols.util.Markup;

public class JSTreeNode
{
    private final String id;
    private final String label;
    protected JSTreeNode[] childNodes = new JSTreeNode[0];

    public JSTreeNode(String id, String label)
    {
        this.id = id;
        this.label = label;
    }

    public JSTreeNode[] getChildNodes()
    {
        return childNodes;
    }

    public void appendHTML(StringBuilder out)
    {
        out.append("<li");
        Markup.attr(out, "data-id", id);
        out.append('>').append(Markup.html(label));
        appendChildren(out);
        out.append("</li>");
    }

    public void appendChildren(StringBuilder out)
    {
        if (childNodes.length == 0)
            return;
        out.append("<ul>");
        for (JSTreeNode child : childNodes)
            child.appendHTML(out);
        out.append("</ul>");
    }
}
