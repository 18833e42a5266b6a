package com.lansadex.content.data.impl;

import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataInvalidAccountException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityDatabaseException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.security.error.ContentSecurityPortalUserNotFoundException;
import com.lansadex.content.util.portal.PortalId;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Account lookups. Accounts mirror the portal's users (class id 1) and groups (class id 2); an
 * account is made on first use of its portal object.
 */
class AccountToolboxRep extends AbstractToolboxRep implements AccountToolbox {

    public AccountToolboxRep(RdbiSiteRep site) {
        super(site);
    }

    protected void doClassInitialization() {}

    protected void doClassUpgrade() {}

    protected void doInstanceInitialization() {}

    public AccountUser getUserById(int id) throws DataException {
        return RdbiAccountUser.get(site, id);
    }

    public AccountUser getUserById(Unique.Id id) throws DataException {
        return getUserById(id.getIdCode());
    }

    public AccountGroup getGroupById(int id) throws DataException {
        return RdbiAccountGroup.get(site, id);
    }

    public AccountGroup getGroupById(Unique.Id id) throws DataException {
        return getGroupById(id.getIdCode());
    }

    public Account getAccountById(Unique.Id id) throws DataException {
        return getAccountById(id.getIdCode());
    }

    /**
     * Throws DataInvalidAccountException when the id names an object that is not an account.
     */
    public Account getAccountById(int id) throws DataException {
        // The id may name any directory object.
        Object object = site.getDirectoryObject(id);
        // A null result also fails instanceof, so it throws DataInvalidAccountException as well.
        if (!(object instanceof Account)) {
            throw new DataInvalidAccountException("Not an account: id=" + id);
        }
        return (Account) object;
    }

    String getAccountUUIDById(Integer id) throws DataException {
        // A null id throws NullPointerException at intValue, before any lookup.
        return getAccountById(id.intValue()).getUUID();
    }

    public Folder getSectionById(int id) throws DataException {
        return site.getUniqueFolder(id);
    }

    public Folder getSectionById(Unique.Id id) throws DataException {
        return site.getUniqueFolder(id);
    }

    public AccountUser getAdministrator() throws DataException {
        // The administrator is always read by its fixed system id.
        return RdbiAccountUser.get(site, RdbmsApi.SystemIds.ADMINISTRATOR);
    }

    /**
     * The users and groups that the section's access list names.
     */
    public Collection getAllAccountsBySection(Folder section) throws DataException {
        // The section must be an RdbiFolder; any other Folder throws ClassCastException.
        int folderId = ((RdbiFolder) section).getDbDirectoryId();
        RdbmsApi db = site.getRdbmsApi();
        // Users and groups go into one set, so an account listed twice appears once.
        Set accounts = new HashSet();
        accounts.addAll(RdbiAccountUser.getUserSetFromIds(site, db.getAccountUsers().selectAccountUserIdsByFolderId(folderId)));
        accounts.addAll(RdbiAccountGroup.getGroupSetFromIds(site, db.getAccountGroups().selectAccountGroupIdsByFolderId(folderId)));
        return accounts;
    }

    public Set getGroupsByActivityRight(String strActivity) throws DataException {
        Set portalGroupIds = site.getRdbmsApi().getPortalGroups().selectGroupsByActivityRight(strActivity);
        return RdbiAccountGroup.getGroupSetFromPortalIds(site, portalGroupIds);
    }

    /**
     * All roles but the administrator role, most powerful first.
     */
    public Collection getRoles() {
        List roles = Role.getAll();
        // Only the administrator entry is removed; the order of the other roles is kept.
        roles.remove(Role.ADMINISTRATOR);
        return roles;
    }

    /**
     * Returns the account of the portal user or group with the given portal uuid.
     */
    public Account getPortalAccount(String uuid) throws DataException {
        PortalId portalId = site.getRdbmsApi().getPortal().selectPortalId(uuid);
        // The class id decides the kind: 1 is a user, 2 a group, any other id is rejected.
        switch (portalId.classId) {
            case 1:
                return getPortalUser(portalId.objectId);
            case 2:
                return getPortalGroup(portalId.objectId);
            default:
                throw new DataInvalidAccountException("Not a portal user or group: uuid=" + uuid);
        }
    }

    public AccountUser getPortalUser(int portalUserId) throws DataException {
        // By the class rule, this makes the account on first use of the portal user.
        return RdbiAccountUser.initializeUser(site, portalUserId);
    }

    public AccountGroup getPortalGroup(int portalGroupId) throws DataException {
        // By the class rule, this makes the account on first use of the portal group.
        return RdbiAccountGroup.initializeGroup(site, portalGroupId);
    }

    public AccountUser authenticatePortalUser(int userId) throws ContentSecurityException {
        try {
            return getPortalUser(userId);
        }
        catch (DataNotFoundException e) {
            throw new ContentSecurityPortalUserNotFoundException(userId);
        }
        catch (DataException e) {
            // Every other data failure becomes a security database error that keeps the cause.
            throw new ContentSecurityDatabaseException("AccountToolboxRep.authenticatePortalUser() db exception", e);
        }
    }
}
