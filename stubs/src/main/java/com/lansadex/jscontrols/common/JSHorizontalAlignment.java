// Part of the stand-in for the portal's DHTML controls (outside product, not available): the
// horizontal alignment of a toolbar item.
package com.lansadex.jscontrols.common;

public enum JSHorizontalAlignment
{
    LEFT, RIGHT
}
