// Part of the stand-in for the portal's DHTML controls (outside product, not available): a tree
// drawn as nested lists, from its root node or, with the root hidden, from the root's children.
package com.lansadex.jscontrols.tree;

import com.lansadex.jscontrols.JSStandaloneComponent;
import com.lansadex.jscontrols.common.JSSelectionMethod;
import com.lansadex.jscontrols.layout.IPanelNestableComponent;
import com.lansadex.jscontrols.util.Markup;

public class JSTreeControl extends JSStandaloneComponent implements IPanelNestableComponent
{
    private JSTreeNode rootNode;
    private boolean rootNodeShown = true;
    private JSSelectionMethod selectionMethod = JSSelectionMethod.CLICK;
    private JSTreeIconStyle treeIconStyle = JSTreeIconStyle.ICON_STYLE_WIN_XP;

    public JSTreeNode getRootNode()
    {
        return rootNode;
    }

    public void setRootNode(JSTreeNode rootNode)
    {
        this.rootNode = rootNode;
    }

    public void setIsRootNodeShown(Boolean shown)
    {
        rootNodeShown = Boolean.TRUE.equals(shown);
    }

    public void setSelectionMethod(JSSelectionMethod selectionMethod)
    {
        this.selectionMethod = selectionMethod;
    }

    public void setTreeIconStyle(JSTreeIconStyle treeIconStyle)
    {
        this.treeIconStyle = treeIconStyle;
    }

    protected void appendInner(StringBuilder out)
    {
        out.append("<div role=\"tree\"");
        Markup.attr(out, "id", innerId());
        out.append('>');
        if (rootNode != null && rootNodeShown)
        {
            out.append("<ul>");
            rootNode.appendHTML(out);
            out.append("</ul>");
        }
        else if (rootNode != null)
            rootNode.appendChildren(out);
        out.append("</div>");
    }
}
