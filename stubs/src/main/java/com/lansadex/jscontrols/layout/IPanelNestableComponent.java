// Part of the stand-in for the portal's DHTML controls (outside product, not available): a control
// that can be shown in a component panel.
package com.lansadex.jscontrols.layout;

public interface IPanelNestableComponent
{
    String toHTML();
}
