// Part of the stand-in for the portal's DHTML controls (outside product, not available): whether a
// table's rows alternate (every second row drawn with class "alt") or not.
package com.lansadex.jscontrols.table;

public enum JSRowBackgroundScheme
{
    ROW_COLOR_ALTERNATED, ROW_COLOR_WHITE
}
