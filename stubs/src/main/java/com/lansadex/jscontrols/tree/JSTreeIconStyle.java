// Part of the stand-in for the portal's DHTML controls (outside product, not available): the look
// of a tree's expand icons; the plain tree draws nested lists, which the browser marks itself.
package com.lansadex.jscontrols.tree;

public enum JSTreeIconStyle
{
    ICON_STYLE_WIN_XP
}
