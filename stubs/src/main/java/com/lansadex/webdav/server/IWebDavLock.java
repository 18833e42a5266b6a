// Stand-in for the WebDAV server library's lock interface (outside product, not available). The
// timeout is in milliseconds.
package com.lansadex.webdav.server;

public interface IWebDavLock
{
    String getToken();

    String getOwner();

    long getTimeout();

    boolean isExclusive();

    boolean isInfiniteDepth();

    boolean isInfiniteLength();

    boolean isWriteLock();

    void refresh(boolean isInfiniteLength, long timeout);

    void unlock();
}
