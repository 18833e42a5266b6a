/*
 * Represents one archived version of a directory object, backed by an archived-version row with
 * the checkin user, date and comments. It finds the matching active version lazily. It can restore
 * its stored state onto that active content, or onto content newly created from this archive when
 * no active version remains. Restoring edits the content, reverts it to this version, saves it and
 * then cancels the edit.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ArchivedVersion;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbArchivedVersion;

import java.util.Date;

public class RdbiArchivedVersion extends RdbiVersion
    implements ArchivedVersion
{

    public RdbiArchivedVersion(RdbiSiteRep site, RdbiVersionContent versionContent, RdbiDirectoryObject obj)
        throws DataException
    {
        // Selects the archive by the object's directory id and the item's current version number.
        super(site, versionContent, (DbArchivedVersion)site.getRdbmsApi().getArchivedVersions().select(obj.getDbDirectoryId(), obj.getDbDirectoryItem().version), obj);
        dbArchivedVersion = (DbArchivedVersion)dbVersion;
    }

    public RdbiArchivedVersion(RdbiSiteRep site, RdbiActiveVersion activeVersion, RdbiVersionContent versionContent, int directoryId)
        throws DataException
    {
        // Uses the most recent archived version for the directory id.
        this(site, activeVersion, versionContent, site.getRdbmsApi().getArchivedVersions().selectLatestArchivedVersion(directoryId));
    }

    public RdbiArchivedVersion(RdbiSiteRep site, RdbiActiveVersion activeVersion, RdbiVersionContent versionContent, DbArchivedVersion dbObject)
        throws DataException
    {
        super(site, versionContent, dbObject, null);
        this.activeVersion = activeVersion;
        dbArchivedVersion = dbObject;
    }

    public ActiveVersion getActiveVersion()
        throws DataException
    {
        // The active version is cached once found; a not-found lookup returns null and is not
        // cached, so later calls query again.
        if(activeVersion != null)
            return activeVersion;
        try
        {
            activeVersion = new RdbiActiveVersion(site, versionContent, dbVersion.content.directoryId);
            return activeVersion;
        }
        catch(DataNotFoundException x)
        {
            return null;
        }
    }

    public AccountUser getCheckinUser()
        throws DataException
    {
        return getAccountUser(dbArchivedVersion.checkinUserId);
    }

    public Date getCheckinDate()
    {
        return dbArchivedVersion.checkinDate;
    }

    public String getCheckinComments()
    {
        return dbArchivedVersion.checkinComments;
    }

    public void restore()
        throws DataException
    {
        // Restores into the content's current folder under its current name.
        Object obj = getContent();
        Folder folder = ((Folderable)obj).getContainer();
        String name = ((Nameable)obj).getName();
        restore(folder, name);
    }

    public void restore(Folder folder, String name)
        throws DataException
    {
        Editable content = null;
        ActiveVersion av = getActiveVersion();
        // Without an active version, the content is recreated from this archive through
        // versionContent.
        if(av == null)
            content = versionContent.createContent(this);
        else
            content = (Editable)av.getContent();
        // Enters edit mode only if the content is not already being edited.
        if(!content.amEditing())
            content.edit();
        try
        {
            ((Folderable)content).setContainer(folder);
            ((Nameable)content).setName(name);
            // Container and name are set before the revert, and save then persists all three
            // changes.
            content.revert(this);
            content.save();
        }
        finally
        {
            // The edit is always cancelled, even after a successful save, and any exception from
            // cancel is swallowed so it cannot hide an earlier error.
            try
            {
                content.cancel();
            }
            catch(Exception x) { }
        }
    }

    private RdbiActiveVersion activeVersion;
    private final DbArchivedVersion dbArchivedVersion;
}
