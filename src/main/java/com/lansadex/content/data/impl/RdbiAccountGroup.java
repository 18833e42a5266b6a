/*
 * Represents an account group backed by two records: a portal group holding the name, description
 * and portal id, and an account-group directory row that mirrors them. Lookups start either from
 * the directory row (get) or from the portal group (initializeGroup, which creates and writes a
 * row when none exists), and each path builds the object around both records. The portal record is
 * treated as the source: refreshPortalGroup reloads it, and save copies its fields onto the row
 * before the superclass saves. The group-set helpers turn id sets into group objects.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbAccountGroup;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbPortalGroup;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.util.portal.PortalId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RdbiAccountGroup extends RdbiAccountObject implements AccountGroup {

    public static RdbiAccountGroup get(OwningSite owner, int id) throws DataException {
        // Loads the directory row for this id and hands it to the row-based overload, so the
        // portal group is reloaded too.
        return get(owner, (DbAccountGroup) owner.getRdbmsApi().getAccountGroups().select(id));
    }

    public static RdbiAccountGroup get(OwningSite owner, DbAccountGroup dbGroup) throws DataException {
        // The row must hold a positive domain account id, because that id is the key of the
        // placeholder portal group built below and is what refreshPortalGroup uses to reload it.
        RdbiObject.check(dbGroup.domainAccountId > 0);

        DbPortalGroup portalGroup = new DbPortalGroup(dbGroup.domainAccountId);
        portalGroup.name = dbGroup.directoryItem.itemName;
        portalGroup.description = dbGroup.description;

        RdbiAccountGroup grp = new RdbiAccountGroup(owner, dbGroup, portalGroup, true);
        // Replaces the placeholder with the stored portal group. If neither its id nor this
        // group's UUID finds one, the row is deleted and DataNotFoundException propagates.
        grp.refreshPortalGroup();
        return grp;
    }

    public static RdbiAccountGroup get(OwningSite owner, String name) throws DataException {
        RdbmsApi db = owner.getRdbmsApi();
        // Resolves the name to a directory id first, then loads that row.
        int groupId = db.getAccountGroups().selectAccountGroupIdByName(name);
        return get(owner, (DbAccountGroup) db.getAccountGroups().select(groupId));
    }

    public static RdbiAccountGroup initializeGroup(OwningSite site, int id) throws DataException {
        RdbmsApi db = site.getRdbmsApi();
        DbPortalGroup portalGroup = (DbPortalGroup) db.getPortalGroups().select(id);
        return initializeGroup(site, portalGroup);
    }

    public static RdbiAccountGroup initializeGroup(OwningSite site, DbPortalGroup portalGroup) throws DataException {

        // N.B., DataNotFoundException is expected and ok.
        RdbmsApi db = site.getRdbmsApi();
        try {
            DbAccountGroup dbGroup = null;
            try{
            	final int accountType = DbDirectoryItem.Types.ACCOUNT_GROUP;
            	// First tries to match the row by the portal group's id, taken as a domain id of
            	// the account-group type. A miss falls back to the row stored under the portal
            	// group's UUID.
            	dbGroup = (DbAccountGroup)db.getAccountGroups().selectAccountByDomainId(portalGroup.id, accountType);
            }catch (DataNotFoundException x) {
            	dbGroup = (DbAccountGroup) db.selectDirectoryContent(portalGroup.uuid);
            }
            return new RdbiAccountGroup(site, dbGroup, portalGroup, true);
        } catch (DataNotFoundException x) {
            int groupId = site.generateUniqueIdValue();
            DbAccountGroup dbGroup = new DbAccountGroup(groupId);
            RdbiAccountGroup group = new RdbiAccountGroup(site, dbGroup, portalGroup, false);

            if (log.isDebugEnabled()) {
                log.debug("inserting group " + group);
            }

            group.dbWrite();
            return group;
        }
    }

    private RdbiAccountGroup(OwningSite site, DbAccountGroup dbGroup, DbPortalGroup portalGroup, boolean exists) {
        super(site, dbGroup, exists);
        // Reads back the row the superclass stored, which for a new account already has its folder
        // set, before filling it from the portal group.
        dbGroup = (DbAccountGroup) getDbAccount();
        this.portalGroup = portalGroup;
        if (!exists) {
            dbGroup.domainAccountId = portalGroup.id;
            dbGroup.directoryItem.uuid = portalGroup.uuid;
            dbGroup.directoryItem.itemName = portalGroup.name;
            dbGroup.description = portalGroup.description;
        }
    }

    public void dbSelect() throws DataException {
        log.trace("dbSelect()");
        // Refreshing first means a vanished portal group deletes this row and throws before the
        // row is reloaded by directory id.
        refreshPortalGroup();
        super.dbSelect();
        this.setDbAccount((DbAccountGroup) getRdbmsApi().getAccountGroups().select(this.getDbAccount().directoryItem.directoryId));
    }

    private void refreshPortalGroup() throws DataException {

        RdbmsApi db = getRdbmsApi();

        try {
            // The primary lookup uses the cached portal id. On a miss, the portal id recorded for
            // this object's UUID is tried.
            portalGroup = (DbPortalGroup) db.getPortalGroups().select(portalGroup.id);
        } catch (DataNotFoundException x) {
            try {
                PortalId portalId = db.getPortal().selectPortalId(getUUID());
                portalGroup = (DbPortalGroup) db.getPortalGroups().select(portalId.objectId);
            } catch (DataNotFoundException xx) {
                // cannot find the portal group object -- cleanup and re-throw.
                try {
                    // Cleanup is best effort: a delete failure is ignored, so callers see the
                    // original not-found error from the id lookup.
                    db.getAccountGroups().delete(getDbDirectoryId());
                } catch (DataException xxx) {
                }
                throw x;
            }
        }
    }

    public void dbInsert() throws DataException {
        log.trace("dbInsert()");
        getRdbmsApi().getAccountGroups().insert(this.getDbAccountGroup());
    }

    public void dbUpdate() throws DataException {
        log.trace("dbUpdate()");
        getRdbmsApi().getAccountGroups().update(this.getDbAccountGroup());
    }

    public void dbDelete() throws DataException {
        log.trace("dbDelete()");
        getRdbmsApi().getAccountGroups().delete(this.getDbAccountGroup().directoryItem.directoryId);
    }

    public Iterator getGroupMembers() throws DataException {
    	// Members come from the portal user ids linked to this group's domain account id, and each
    	// is built into an AccountUser. Ids whose user cannot be found are left out rather than
    	// failing the whole list.
    	Set ids = getRdbmsApi().getPortalUsers().getPortalUserIdsByGroup(getPortalObjectId());  
    	List memberList = new ArrayList(ids.size());
    	for(Iterator idsItr = ids.iterator(); idsItr.hasNext();){
    		Integer id = (Integer)idsItr.next(); 
    		AccountUser accountUser = null;
    		try{
    			accountUser = RdbiAccountUser.initializeUser(getOwner(), id);
    		}catch(DataNotFoundException dfe){
    			//this user might be orphaned; ignore
    		}
			if(accountUser != null)
            	memberList.add(accountUser);
    	}

    	return memberList.iterator();
    }
    
    
    public boolean hasUser(AccountUser user) throws DataException {
        // Requires an RdbiAccountUser; any other AccountUser implementation fails with
        // ClassCastException.
        return getRdbmsApi().getAccountGroups().groupHasUser(this.getId(), ((RdbiAccountUser) user).getId());
    }

    public void delete() throws DataException {
        log.trace("delete()");
        super.delete();
    }

    /**
     * Builds groups from directory ids. A DataItemIdNotFoundException is logged and that id
     * skipped, while any other DataException aborts and discards the partial set.
     */
    static Set getGroupSetFromIds(OwningSite owner, Set groupIds) throws DataException {
        Set groups = new HashSet(groupIds.size());
        for (Iterator iter = groupIds.iterator(); iter.hasNext();) {
            Integer id = (Integer) iter.next();
            try {
                AccountGroup group = RdbiAccountGroup.get(owner, id.intValue());
                groups.add(group);
            }
            // swallow DataItemIdNotFound exceptions and those only
            catch (DataException e) {
                if (e instanceof DataItemIdNotFoundException) {
                    log.error("Internal error RdbiAccountGroup.getGroupSetFromIds():", e);
                } else {
                    throw e;
                }
            }
        }
        return groups;
    }

    static Set getGroupSetFromPortalIds(OwningSite owner, Set groupIds) throws DataException {
        Set groups = new HashSet(groupIds.size());
        for (Iterator iter = groupIds.iterator(); iter.hasNext();) {
            Integer id = (Integer) iter.next();
            try {
                // Follows the same skipping rule as getGroupSetFromIds, but each id is a portal
                // group id, so a missing account-group row is created through initializeGroup.
                AccountGroup group = RdbiAccountGroup.initializeGroup(owner, id.intValue());
                groups.add(group);
            }
            // swallow DataItemIdNotFound exceptions and those only
            catch (DataException e) {
                if (e instanceof DataItemIdNotFoundException) {
                    log.error("Internal error RdbiAccountGroup.getGroupSetFromPortalIds():", e);
                } else {
                    throw e;
                }
            }
        }
        return groups;
    }

    public String toString() {
        return this.getDbAccountGroup().toString();
    }

    public int getPortalClassId() {
        // Portal class id for groups; getGroups builds its PortalId with the same 2.
        return 2;
    }

    protected DbAccountGroup getDbAccountGroup() {
        return (DbAccountGroup) this.getDbAccount();
    }

    public DbPortalGroup getPortalGroup() {
        return portalGroup;
    }

    public synchronized Set getGroups() throws DataException {
        RdbmsApi db = this.getRdbmsApi();
        // Returns null, not an empty set, when the query yields no ids. Unlike the set helpers,
        // any failing group lookup here propagates.
        PortalId groupId = new PortalId(2, portalGroup.id);
        Set groups = null;
        Set groupIds = db.getAccountGroups().selectGroupIds(groupId);
        if (groupIds.size() > 0) {
            groups = new HashSet(groupIds.size());
            for (Iterator i = groupIds.iterator(); i.hasNext(); ) {
                int nextGroupId = ((Integer)i.next()).intValue();
                RdbiAccountGroup group = RdbiAccountGroup.get(this.getOwner(), nextGroupId);
                groups.add(group);
            }

            return groups;
        }
        return groups;
    }

    public Object save() throws DataException {
        DbAccountGroup dbGroup = (DbAccountGroup) this.getDbAccount();
        // The portal group wins: a name or description set on the row through setName or
        // setDescription is overwritten here. The superclass then turns a null description into
        // "".
        dbGroup.directoryItem.itemName = this.portalGroup.name;
        dbGroup.domainAccountId = this.portalGroup.id;
        dbGroup.description = this.portalGroup.description;

        return (super.save());
    }

    public String getName() throws DataException {
        // Reads the portal group's name, not the directory row's item name.
        return portalGroup.name;
    }

    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

    static Class rdbiAccountGroupClass = null;
    /**
     * The class is resolved by name once and cached in rdbiAccountGroupClass; a missing class
     * surfaces as NoClassDefFoundError.
     */
    private static Log log =
            LogFactory.getLog((rdbiAccountGroupClass == null) ?
                    (rdbiAccountGroupClass = classForName("com.lansadex.content.data.impl.RdbiAccountGroup")) : rdbiAccountGroupClass);

    static final long serialVersionUID = 6550322644797404486L;

    private DbPortalGroup portalGroup;

    /**
     * Hooks the group type into the directory framework. The interface class is cached on first
     * use, existing rows are wrapped through get, and creating a new group always throws.
     */
    public static class DirectoryClass extends RdbiDirectoryClass {

		public Class getInterface() {
			return (accountGroupInterfaceClass == null)?
				(accountGroupInterfaceClass = classForName("com.lansadex.content.data.AccountGroup")):
				accountGroupInterfaceClass;
		}

		public RdbiDirectoryObject createObject(RdbiSiteRep siteRep) throws DataException {
			throw new DataException("Local groups are not supported");
		}

		public RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent content) throws DataException {
	        return RdbiAccountGroup.get(siteRep, (DbAccountGroup) content);
		}

    }

    static Class accountGroupInterfaceClass;

}
