// Part of the stand-in for the portal's DHTML controls (outside product, not available): an entry
// of a menu, drawn as a list item or, in a select menu, as an option.
package com.lansadex.jscontrols.menu;

import java.util.Map;

public abstract class JSMenuItem
{
    public abstract void appendListItem(StringBuilder out, Map<String, String> tokens);

    public abstract void appendOption(StringBuilder out, Map<String, String> tokens);
}
