/*
 * Wraps an account-user database row together with the portal user it mirrors, and keeps the
 * account's name, description, login name, domain id and default role in step with the portal
 * data. Instances come from get, which builds a portal user from the row's own fields and then
 * reloads it, or from initializeUser, which looks the account up by portal user id and creates and
 * writes a new row when none is found. dbSelect refreshes the portal user before re-reading the
 * account row. save copies portal values into the row and recomputes the role from the portal's
 * content-administration right. The nested DirectoryClass lets the directory registry rebuild
 * users from stored content.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbPortalGroup;
import com.lansadex.content.rdbms.DbPortalUser;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.util.portal.PortalId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RdbiAccountUser extends RdbiAccountObject implements AccountUser {

    static final long serialVersionUID = -6476939909405386766L;
    /**
     * Portal user this account mirrors; it is replaced by refreshPortalUser and read by getGroups,
     * isAdmin, save and the name getters, none of which check it for null.
     */
    private DbPortalUser portalUser = null;

    public RdbiAccountUser(OwningSite owner, DbAccountUser dbAccountUser, DbPortalUser dbPortalUser, boolean inDb) throws DataException
    {
        super(owner, dbAccountUser, inDb);

        // Takes the account row back from the superclass so that the writes below land on the
        // object getDbAccount returns.
        dbAccountUser = (DbAccountUser) getDbAccount();
        portalUser = dbPortalUser;

        // Only a row not yet in the database is filled from the portal user; rows built with inDb
        // true keep their stored values until save copies portal data over them.
        if(!inDb)
        {
            // initialize the new account user from the portal user data
            dbAccountUser.domainAccountId = portalUser.id;
            dbAccountUser.directoryItem.uuid = portalUser.uuid;
            dbAccountUser.directoryItem.itemName = portalUser.name;
            dbAccountUser.description = portalUser.description;
            dbAccountUser.loginName = portalUser.loginName;

            final String acvname = "uri://uri.lansadex.com/activity/administer/content";
            boolean isContentAdmin = getRdbmsApi().getPortalUsers().hasActivityRight(acvname, dbPortalUser.id);
            // Role 11 marks a content administrator and -1 marks none; save tests for 11 and
            // writes the same two values, so both places must agree.
            dbAccountUser.defaultRoleId = (isContentAdmin) ? 11 :-1 ;
        }
    }

    public static RdbiAccountUser get(OwningSite owner, int id) throws DataException
    {
        RdbmsApi db = owner.getRdbmsApi();

        DbAccountUser dbAccountUser = (DbAccountUser) db.getAccountUsers().select(id);
        return get(owner, dbAccountUser);
    }

    public static RdbiAccountUser get(OwningSite owner, DbAccountUser dbAccountUser) throws DataException {
        // Requires a positive domainAccountId, because that value is used as the portal user id
        // below.
        check(dbAccountUser.domainAccountId > 0);
        // Seeds a portal user from the account row's own name, description and login name so the
        // constructor has one to hold.
        DbPortalUser dbPortalUser = new DbPortalUser(dbAccountUser.domainAccountId);

        dbPortalUser.name = dbAccountUser.directoryItem.itemName;
        dbPortalUser.description = dbAccountUser.description;
        dbPortalUser.loginName = dbAccountUser.loginName;

        RdbiAccountUser user = new RdbiAccountUser(owner, dbAccountUser, dbPortalUser, true);
        // Replaces the seeded portal user with the stored one unless attribute 8 is set; if the
        // portal user cannot be found this may delete the account row and throw.
        user.refreshPortalUser();

        return user;
    }

    /**
     * Initializes the (potentially new) user based on the portal <code>DbPortalUser</code> data.
     * If no account user exists for the portal user, a new one is created and written to the db.
     * @param site the owner of the user
     * @param userId the id of the portal user
     * @return the account user for the portal user
     * @throws DataException
     */
    public static RdbiAccountUser initializeUser(OwningSite site, int userId) throws DataException
    {
        DbAccountUser dbAcctUser;
        RdbiAccountUser rdbiAcctUser;

        RdbmsApi db = site.getRdbmsApi();

        // This select sits outside the try, so a missing portal user propagates as
        // DataNotFoundException instead of leading to a new account.
        DbPortalUser pu = (DbPortalUser) db.getPortalUsers().select(userId);

        try
        {
            dbAcctUser = null;
            try
            {
                int accountType = DbDirectoryItem.Types.ACCOUNT_USER;
                // First lookup: the account of type ACCOUNT_USER whose domain id is the portal
                // user id.
                dbAcctUser = (DbAccountUser) db.getAccountUsers().selectAccountByDomainId(userId, accountType);
            }
            catch (DataNotFoundException ignored)
            {
                // Fallback when the domain id matches nothing: resolve the portal user's UUID with
                // portal class 1, the value getPortalClassId returns, and load the account stored
                // under that UUID.
                PortalId pi = new PortalId(1, userId);
                String uuid = db.getPortal().selectPortalUUID(pi);
                dbAcctUser = (DbAccountUser) db.selectDirectoryContent(uuid);
            }

            // Found rows are wrapped with inDb true, so their stored values are kept.
            rdbiAcctUser = new RdbiAccountUser(site, dbAcctUser, pu, true);
        }
        catch (DataNotFoundException notf)
        {
            // Reached when both lookups miss, or when the constructor itself throws
            // DataNotFoundException; the new row is keyed by the next id from the unique-id
            // generator.
            int id = db.getUniqueIds().nextId();
            dbAcctUser = new DbAccountUser(id);

            // create a new rdbi user with the portal user data
            rdbiAcctUser = new RdbiAccountUser(site, dbAcctUser, pu, false);
            if(log.isDebugEnabled())
                log.debug("inserting user " + rdbiAcctUser);
            // The new user is written through dbWrite before it is returned.
            rdbiAcctUser.dbWrite();
        }

        return rdbiAcctUser;
    }

    public DbPortalUser getPortalUser()
    {
        return portalUser;
    }

    @Override
    public void dbSelect() throws DataException
    {
        // Portal data is refreshed first; if the portal user is gone this throws before the
        // account row is re-read.
        refreshPortalUser();
        super.dbSelect();

        // replace the account object with one that has the most up-to-date data from the db
        int id = getDbAccount().directoryItem.directoryId;
        // Replaces the held account row with a fresh select on its directory id.
        setDbAccount((DbAccountUser) getRdbmsApi().getAccountUsers().select(id));
    }

    private void refreshPortalUser() throws DataException
    {
        // When attribute 8 is set, the refresh is skipped and portalUser stays as it is.
        if(!hasAttribute(8))
        {
            RdbmsApi db = getRdbmsApi();

            try
            {
                portalUser = (DbPortalUser) db.getPortalUsers().select(portalUser.id);
            }
            catch (DataNotFoundException x1)
            {
                try
                {
                    // If the stored id no longer finds a portal user, the account's UUID is mapped
                    // to a portal id and the user is loaded by its object id, so the account
                    // follows a changed portal user id as long as its UUID maps.
                    PortalId pid = db.getPortal().selectPortalId(getUUID());
                    portalUser = (DbPortalUser) db.getPortalUsers().select(pid.objectId);
                }
                catch (DataNotFoundException x2)
                {
                    try
                    {
                        // When neither lookup works, the account row is deleted, any failure of
                        // that delete is ignored, and the first not-found error is rethrown, so
                        // callers see the id lookup's failure.
                        db.getAccountUsers().delete(getDbDirectoryId());
                    }
                    catch (DataException ignored)
                    {
                    }

                    throw x1;
                }
            }
        }
    }

    /**
     * The insert, update and delete hooks act on the account-user table with the row from
     * getDbAccountUser; delete goes by directory id.
     */
    public void dbInsert() throws DataException
    {
        getRdbmsApi().getAccountUsers().insert(getDbAccountUser());
    }

    public void dbUpdate() throws DataException
    {
        getRdbmsApi().getAccountUsers().update(getDbAccountUser());
    }

    public void dbDelete() throws DataException
    {
        getRdbmsApi().getAccountUsers().delete(getDbAccountUser().directoryItem.directoryId);
    }

    public synchronized Set getGroups() throws DataException
    {
        RdbmsApi db = getRdbmsApi();
        // Group membership is read from the portal by class 1 and the portal user id.
        PortalId pi = new PortalId(1, portalUser.id);
        Set groupIds = db.getPortalGroups().selectGroups(pi);

        // Returns null, not an empty set, when the user is in no group, so callers must check for
        // null.
        Set groups = null;
        if (groupIds.size() > 0)
        {
            groups = new HashSet(groupIds.size());

            Iterator i = groupIds.iterator();
            while (i.hasNext())
            {
                DbPortalGroup portalGroup = (DbPortalGroup) i.next();
                // Each portal group is turned into an account group through initializeGroup with
                // this user's owner.
                RdbiAccountGroup group = RdbiAccountGroup.initializeGroup(getOwner(), portalGroup);
                groups.add(group);
            }
        }

        return groups;
    }

    public boolean isAdmin() throws DataException
    {
        final String acvname = "uri://uri.lansadex.com/activity/administer/content";

        // Asks the portal on every call, so the answer can differ from the stored default role
        // until save runs.
        if (getRdbmsApi().getPortalUsers().hasActivityRight(acvname, portalUser.id))
            return true;
        return false;
    }

    public Object save() throws DataException
    {
        DbAccountUser dbAcctUser = (DbAccountUser) getDbAccount();

        // Each field is compared with String.valueOf, so nulls compare as the text "null"; for
        // example, a stored description of "" with a null portal description counts as unchanged,
        // because the portal value is first turned into "".
        boolean my_admin_flag = (dbAcctUser.defaultRoleId == 11);
        boolean current_admin_flag = isAdmin();
        boolean change_name = !String.valueOf(dbAcctUser.directoryItem.itemName).equals(String.valueOf(portalUser.name));
        boolean change_dom = (dbAcctUser.domainAccountId != portalUser.id);
        String portal_user_desc = portalUser.description == null ? "" : portalUser.description;
        boolean change_desc = !String.valueOf(dbAcctUser.description).equals(String.valueOf(portal_user_desc));
        boolean change_admin = (my_admin_flag != current_admin_flag);

        if(change_name)
            dbAcctUser.directoryItem.itemName = portalUser.name;

        if(change_dom)
            dbAcctUser.domainAccountId = portalUser.id;

        if(change_desc)
            dbAcctUser.description = portalUser.description;

        // The role is rewritten only when admin status differs; a stored 11 whose portal right was
        // revoked becomes -1.
        if(change_admin)
            dbAcctUser.defaultRoleId = (current_admin_flag) ? 11 : -1;

        // Login name is copied on every save without a comparison.
        dbAcctUser.loginName = portalUser.loginName;

        return super.save();
    }

    public String getName() throws DataException
    {
        return portalUser.name;
    }

    public String getLoginName()
    {
        return portalUser.loginName;
    }

    static Set getUserSetFromIds(OwningSite owner, Set userIds) throws DataException
    {
        // Ids whose account or portal user cannot be found are skipped, so the result can be
        // smaller than userIds; each element must be an Integer.
        Set users = new HashSet();

        for (Iterator iter = userIds.iterator(); iter.hasNext();)
        {
            try
            {
                Integer id = (Integer) iter.next();
                RdbiAccountUser user = RdbiAccountUser.get(owner, id.intValue());
                users.add(user);
            }
            catch (DataNotFoundException notf)
            {
            }
        }

        return users;
    }

    public String toString()
    {
        return getDbAccountUser().toString();
    }

    public int getPortalClassId()
    {
        // Portal class 1, the same value used to build PortalIds for users elsewhere in this
        // class.
        return 1;
    }

    public DbAccountUser getDbAccountUser()
    {
        return (DbAccountUser) getDbAccount();
    }

    public static class DirectoryClass extends RdbiDirectoryClass {
        @Override
        public Class getInterface() {
            return AccountUser.class;
        }

        @Override
        public RdbiDirectoryObject createObject(RdbiSiteRep siteRep) throws DataException {
            // This path always throws: users cannot be created through the directory class.
            throw new DataException("Local users are not supported");
        }

        @Override
        public RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent dbDirectoryContent) throws DataException {
            // Stored content is rebuilt through get, which also refreshes the portal data.
            return RdbiAccountUser.get(siteRep, (DbAccountUser)dbDirectoryContent);
        }
    }

    /**
     * Used only for the debug message when initializeUser inserts a new user.
     */
    private static Log log = LogFactory.getLog(RdbiAccountUser.class);

}
