// Part of the stand-in for the portal's DHTML controls (outside product, not available): how many
// rows of a table can be selected at once.
package com.lansadex.jscontrols.common;

public enum JSSelectionCardinality
{
    SINGLE_SELECT
}
