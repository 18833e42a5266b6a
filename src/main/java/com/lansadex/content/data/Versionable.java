package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

/**
 * An item that can carry versions; getVersion returns null while versioning is off.
 */
public interface Versionable extends Revision, Versioning {

    /**
     * @return this object's version, or null if versioning is not enabled
     */
    public Version getVersion() throws DataException;

    public Version.Number getVersionNumber() throws DataException;

}
