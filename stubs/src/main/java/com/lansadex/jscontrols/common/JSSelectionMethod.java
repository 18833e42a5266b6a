// Part of the stand-in for the portal's DHTML controls (outside product, not available): what
// selects a row or node (a click).
package com.lansadex.jscontrols.common;

public enum JSSelectionMethod
{
    CLICK
}
