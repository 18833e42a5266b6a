package com.lansadex.content.util.file;

import java.io.IOException;

/**
 * LockToken holds information identifying the owner of a lock instance and
 * the lock instance itself.
 */
public interface LockToken
{
    /**
     * The lock this token identifies.
     */
    FileLock getLock();
    void release();
    /**
     * strict chooses how closely ownership is matched.
     */
    boolean isOwner(boolean strict);
    void touch() throws IOException;
    long getAge() throws IOException;
    boolean isExpired() throws IOException;
    String toString();
}
