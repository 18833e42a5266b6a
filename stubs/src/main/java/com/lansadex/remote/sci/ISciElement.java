// Stand-in for the portal's admin editor library (outside product, not available): an element of an
// admin page, as markup.
package com.lansadex.remote.sci;

import org.w3c.dom.Node;

public interface ISciElement
{
    Node getRootNode();
}
