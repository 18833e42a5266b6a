package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.util.DeeplyCloneable;

import java.io.Serializable;
import java.util.List;

/**
 * A single version of a versioned item, giving access to its content, event history and the other
 * versions of the same item.
 */
public interface Version extends Revision, Siteable {

    public Version.Number getVersionNumber() throws DataException;

    public Versionable getContent() throws DataException;

    public List getEvents() throws DataException;

    public ActiveVersion getActiveVersion() throws DataException;

    /**
     * @return the most recent archived version, or null if there are no
     * archived versions
     */
    public ArchivedVersion getLatestArchive() throws DataException;

    /**
     * @return the specified version, or null if there are no
     * archived versions with the specified version number
     */
    public Version getVersion(Version.Number version) throws DataException;

    /**
     * @return all versions of this item, with the active version first followed
     * by archived versions in descending version number order, or null if there
     * are no archived versions
     */
    public List getAllVersions() throws DataException;

    /**
     * Version numbers are compared, hashed and serialized, so implementations must keep equals,
     * hashCode and compareTo consistent.
     */
    public interface Number extends Comparable, Serializable, DeeplyCloneable {

        public int hashCode();

        public boolean equals(Object obj);

        public String toString();

    }

}
