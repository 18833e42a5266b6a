/*
 * The shared base for a version of a directory object, built on a database version record. Dates,
 * users, revision and version numbers are read from the record's content. The versioned object is
 * loaded lazily through the supplied RdbiVersionContent and cached. Archived and active versions
 * are assembled through the site's RDBMS API using the same directory id. refresh swaps in a new
 * record without touching the cached content.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.Revision;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.VersionPolicy;
import com.lansadex.content.data.Versionable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbActiveVersion;
import com.lansadex.content.rdbms.DbArchivedVersion;
import com.lansadex.content.rdbms.DbVersion;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class RdbiVersion implements Version
{
    protected RdbiVersion(RdbiSiteRep site,
                          RdbiVersionContent versionContent,
                          DbVersion dbVersion,
			  RdbiDirectoryObject content)
    {
        this.site = site;
        this.versionContent = versionContent;
        this.dbVersion = dbVersion;
	this.content = content;
    }
    
    public Site getSite()
    {
        return site;
    }
    
    public Date getCreatedDate() throws DataException
    {
        return dbVersion.content.createdDate;
    }
    
    public AccountUser getCreatedUser() throws DataException
    {
        return getAccountUser(dbVersion.content.createdUserId);
    }
    
    public Date getModifiedDate() throws DataException
    {
        return dbVersion.content.modifiedDate;
    }
    
    public AccountUser getModifiedUser() throws DataException
    {
        return getAccountUser(dbVersion.content.modifiedUserId);
    }
    
    public Revision.Number getRevisionNumber() throws DataException
    {
        return new RdbiRevisionNumber(dbVersion.content.revision);
    }
    
    public Version.Number getVersionNumber()
    {
        return new RdbiVersionNumber(dbVersion.content.version);
    }
    
    public Versionable getContent() throws DataException
    {
        return loadContent();
    }
    
    public List getEvents() throws DataException
    {
        List dbEvents = site.getRdbmsApi().getVersionEvents().selectAllVersionEvents(dbVersion.content.directoryId,
                                                                                     dbVersion.content.version);
        List events = new ArrayList(dbEvents.size());
        for (Iterator i = dbEvents.iterator(); i.hasNext(); )
        {
            DbVersionEvent dbEvent = (DbVersionEvent)i.next();
            events.add(RdbiVersionEvent.get(this, dbEvent));
        }
        
        return events;
    }
    
    public ArchivedVersion getLatestArchive() throws DataException
    {
        try
        {
	    // Any not-found error while building the archive, including one from getActiveVersion, is
	    // reported as a null result.
	    return new RdbiArchivedVersion(site,
	                                   (RdbiActiveVersion)getActiveVersion(),
	                                   versionContent,
	                                   dbVersion.content.directoryId);
        }
        catch (DataNotFoundException x)
	{
	    return null;
	}
    }
    
    public Version getVersion(Version.Number versionNumber) throws DataException
    {
        int id = dbVersion.content.directoryId;
        int version = ((RdbiVersionNumber)versionNumber).getValue();
        
        RdbmsApi db = site.getRdbmsApi();
	try
	{
	    // The archived table is tried first. On a miss, the active record is used only if its
	    // version number matches. For example, with archives 1 and 2 and active version 3, asking
	    // for 3 returns the active version, while asking for 5 rethrows the original not-found
	    // error.
	    DbArchivedVersion dbVersion =
		(DbArchivedVersion)db.getArchivedVersions().select(id, version);

	    RdbiActiveVersion activeVersion = (RdbiActiveVersion)getActiveVersion();
	    return new RdbiArchivedVersion(site, activeVersion, versionContent, dbVersion);
	}
	catch (DataNotFoundException e)
	{
	    DbActiveVersion dbVersion =
		(DbActiveVersion)db.getActiveVersions().select(id);

	    if (dbVersion.content.version != version)
		throw e;
	    
	    return getActiveVersion();
	}
    }
    
    public List getAllVersions() throws DataException
    {
        List dbVersions = site.getRdbmsApi().getVersions().selectAllVersions(dbVersion.content.directoryId);
        List versions = new ArrayList(dbVersions.size());
        RdbiActiveVersion activeVersion = (RdbiActiveVersion)getActiveVersion();
        
	//  could be an active version stored in the archived versions list - get rid of it
        if (dbVersions.size() > 0)
        {
            // Only the last entry is checked for an active record. That entry is removed, and the
            // active version is appended at the end instead, so the list ends with the active
            // version when one exists.
            int last = dbVersions.size() - 1;
            DbVersion dbVersion = (DbVersion)dbVersions.get(last);
	    if (dbVersion instanceof DbActiveVersion)
            {
                dbVersions.remove(last);
	    }
        }

        for (Iterator i = dbVersions.iterator(); i.hasNext();)
        {
            DbArchivedVersion dbVersion = (DbArchivedVersion)i.next();
            versions.add(new RdbiArchivedVersion(site,
	                                         activeVersion,
					         versionContent,
					         dbVersion));
        }
        if (activeVersion != null)
        {
            versions.add(activeVersion);
        }
        return versions;
    }

    public int hashCode()
    {
        // Combines the class, directory id and version number with XOR. It matches equals, which
        // needs the same runtime class and the same id and version.
        return getClass().hashCode() ^ dbVersion.content.directoryId ^ dbVersion.content.version;
    }

    public boolean equals(Object object)
    {
        if (object == null)
            return false;
        
        if (getClass() != object.getClass())
            return false;

        RdbiVersion other = (RdbiVersion)object;
        if (other.dbVersion.content.directoryId != dbVersion.content.directoryId)
            return false;
        
        if (other.dbVersion.content.version != dbVersion.content.version)
            return false;
        
        return true;
    }
    
    public String toString()
    {
        return String.valueOf(dbVersion);
    }

    public final DbVersion getDbVersion()
    {
        return dbVersion;
    }

    
    protected RdbiDirectoryObject loadContent() throws DataException
    {
        // The content is fetched once and cached, or it comes from the constructor.
        if (content == null)
        {
            content = versionContent.getContent(this);
        }
        return content;
    }
    
    protected RdbiDirectoryObject.DirectoryVersionTools getVersionTools() throws DataException
    {
        // Loads the content first so the cast below never runs on a null field.
        loadContent();
        return (RdbiDirectoryObject.DirectoryVersionTools)content.getVersionTools();
    }
    
    protected VersionPolicy getVersionPolicy()
    {
        return site.getDataAccessApi().getVersionPolicy();
    }
    
    protected AccountUser getAccountUser(int userId) throws DataException
    {
	// A user id of -1 means no user, and a user that can no longer be found also gives null.
	if (userId == -1)
	{
	    return null;
	}
	try
	{
	    return RdbiAccountUser.get(site, userId);
	}
	catch (DataNotFoundException x)
	{
	    // user no longer exists
	    return null;
	}
    }
    
    protected void refresh(DbVersion dbVersion)
    {
        this.dbVersion = dbVersion;
    }
    
    protected final RdbiSiteRep site;
    protected final RdbiVersionContent versionContent;
    
    protected DbVersion dbVersion;
    
    private RdbiDirectoryObject content;
}
