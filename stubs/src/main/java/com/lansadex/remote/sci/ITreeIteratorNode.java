// Stand-in for the portal's admin editor library (outside product, not available): a node of the
// tree an ITreeIterator walks.
package com.lansadex.remote.sci;

public interface ITreeIteratorNode
{
    String getDisplayName();

    String getImageName();

    String getLocation();
}
