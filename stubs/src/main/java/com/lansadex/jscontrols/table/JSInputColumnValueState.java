// Part of the stand-in for the portal's DHTML controls (outside product, not available): when a
// table input can be edited, always or after a double click.
package com.lansadex.jscontrols.table;

public enum JSInputColumnValueState
{
    EDITABLE_ALWAYS, EDITABLE_ON_DOUBLE_CLICK
}
