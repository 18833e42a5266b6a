// Part of the stand-in for the portal's DHTML controls (outside product, not available): the
// direction of a table's sort.
package com.lansadex.jscontrols.table;

public enum JSRowSortDirection
{
    ASCENDING, DESCENDING
}
