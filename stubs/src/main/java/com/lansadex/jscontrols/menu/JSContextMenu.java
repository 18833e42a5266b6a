// Part of the stand-in for the portal's DHTML controls (outside product, not available): a menu a
// control shows on a right click.
package com.lansadex.jscontrols.menu;

public class JSContextMenu extends JSMenu
{
}
