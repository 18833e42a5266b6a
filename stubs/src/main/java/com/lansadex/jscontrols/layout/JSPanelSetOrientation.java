// Part of the stand-in for the portal's DHTML controls (outside product, not available): whether a
// panel set puts its panels side by side (HORIZONTAL) or one above the other (VERTICAL).
package com.lansadex.jscontrols.layout;

public enum JSPanelSetOrientation
{
    HORIZONTAL, VERTICAL
}
