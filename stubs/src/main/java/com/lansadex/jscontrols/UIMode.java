// Part of the stand-in for the portal's DHTML controls (outside product, not available): whether
// the controls update in place (FULL) or reload the page (DEGRADED).
package com.lansadex.jscontrols;

public enum UIMode
{
    FULL, DEGRADED
}
