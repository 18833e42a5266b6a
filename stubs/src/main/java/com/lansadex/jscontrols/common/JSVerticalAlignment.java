// Part of the stand-in for the portal's DHTML controls (outside product, not available): where a
// progress bar's status message sits beside the bar.
package com.lansadex.jscontrols.common;

public enum JSVerticalAlignment
{
    CENTER
}
