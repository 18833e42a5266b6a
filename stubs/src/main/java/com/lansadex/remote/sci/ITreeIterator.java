// Stand-in for the portal's admin editor library (outside product, not available): walks the tree a
// SciTreeElement shows.
package com.lansadex.remote.sci;

import com.lansadex.remote.util.NamedValueMap;

import java.util.Locale;

public interface ITreeIterator
{
    void initializeIterator(NamedValueMap pageResources) throws Exception;

    ITreeIteratorNode[] children() throws Exception;

    void moveToParent();

    void moveToRoot();

    void moveTo(String location);

    boolean isAtRoot();

    String getLocationName();

    String getCurrentLocation();

    Locale getLocale();

    void close() throws Exception;
}
