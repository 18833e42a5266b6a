package com.lansadex.content.util.file;

/**
 * A lock on a file, as identified by a LockToken.
 */
public interface FileLock {
}
