// Part of the stand-in for the portal's DHTML controls (outside product, not available): a panel of
// a panel set.
package com.lansadex.jscontrols.layout;

public interface IPanel
{
    String toHTML();
}
