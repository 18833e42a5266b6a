// Stand-in for the portal's admin editor library (outside product, not available): the styles of a
// label.
package com.lansadex.remote.sci;

public enum TypeStyle
{
    STYLE_IMPORTANT
}
