/*
 * Represents the current, editable version of a directory object, backed by an active-version row
 * that holds its checkout state, user and date. Checkout, checkin and uncheckout are handed to the
 * version policy with the active version tools. Each is followed by a reload of the row, so the
 * getters reflect the result. The dbActiveVersion field is the superclass's dbVersion cast to the
 * active type and is reassigned after every reload.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ActiveVersionTools;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataVersioningNotCheckedOutException;
import com.lansadex.content.rdbms.DbActiveVersion;

import java.util.Date;

public class RdbiActiveVersion extends RdbiVersion implements ActiveVersion
{

    public RdbiActiveVersion(RdbiSiteRep site, RdbiVersionContent vc, RdbiDirectoryObject obj)
        throws DataException
    {
        // Selects the row by the object's directory id and keeps the object itself.
        super(site, vc, (DbActiveVersion)site.getRdbmsApi().getActiveVersions().select(obj.getDbDirectoryId()), obj);
        dbActiveVersion = (DbActiveVersion)dbVersion;
    }

    public RdbiActiveVersion(RdbiSiteRep site, RdbiVersionContent vc, int directoryId)
        throws DataException
    {
        this(site, vc, (DbActiveVersion)site.getRdbmsApi().getActiveVersions().select(directoryId));
    }

    /**
     * No directory object is passed to the superclass from this constructor.
     */
    public RdbiActiveVersion(RdbiSiteRep site, RdbiVersionContent vc, DbActiveVersion dbObject)
    {
        super(site, vc, dbObject, null);
        dbActiveVersion = dbObject;
    }

    public ActiveVersion getActiveVersion()
        throws DataException
    {
        refresh();
        return this;
    }

    public boolean isCheckedOut()
    {
        // Any nonzero state counts as checked out; only state 1 means exclusive.
        return dbActiveVersion.checkoutState != 0;
    }

    public boolean isExclusiveCheckout()
    {
        return dbActiveVersion.checkoutState == 1;
    }

    public AccountUser getCheckoutUser()
        throws DataException
    {
        // The checkout user and date throw DataVersioningNotCheckedOutException when the item is
        // not checked out.
        verifyCheckedOut();
        return getAccountUser(dbActiveVersion.checkoutUserId);
    }

    public Date getCheckoutDate()
        throws DataException
    {
        verifyCheckedOut();
        return dbActiveVersion.checkoutDate;
    }

    public void checkout(boolean exclusive)
        throws DataException
    {
        getVersionPolicy().checkout(getActiveTools(), exclusive);
        refresh();
    }

    public void checkin(String comments)
        throws DataException
    {
        getVersionPolicy().checkin(getActiveTools(), comments);
        refresh();
    }

    public void uncheckout()
        throws DataException
    {
        getVersionPolicy().uncheckout(getActiveTools());
        refresh();
    }

    private void verifyCheckedOut()
        throws DataException
    {
        if(!isCheckedOut())
            throw new DataVersioningNotCheckedOutException("Item is not checked out");
    }

    private ActiveVersionTools getActiveTools()
        throws DataException
    {
        return getVersionTools().getActiveVersionTools();
    }

    private void refresh()
        throws DataException
    {
        // Reselects by the content's directory id, then re-points the typed field so it does not
        // keep the previous row.
        int id = dbVersion.content.directoryId;
        refresh((DbActiveVersion)site.getRdbmsApi().getActiveVersions().select(id));
        dbActiveVersion = (DbActiveVersion)dbVersion;
    }

    private DbActiveVersion dbActiveVersion;
}
