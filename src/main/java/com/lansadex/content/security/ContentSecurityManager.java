/*
 * Decides which Role an account holds on a folder item and caches the data behind that answer.
 * getRole short-circuits for unsaved items, administrators and the root folder, then builds the
 * folder's effective ACL: its own ACL or the nearest non-empty ancestor ACL, merged with
 * administrator-level entries inherited from ancestors and with groups holding the
 * administer-content activity right. Portal object entries are flattened into per-account roles,
 * and the account's role is raised to the best of its groups' roles. One static SoftCache holds
 * effective ACLs, account group data and the admin group set, each expiring after the configurable
 * timeout.
 */
package com.lansadex.content.security;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PortalAccessListEntry;
import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.impl.RdbiDirectoryObject;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.util.cache.SoftCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentSecurityManager {

    private static Log log = LogFactory.getLog(ContentSecurityManager.class);

    /**
     * Milliseconds an entry stays usable after creation, read from the SecurityCacheTimeout
     * property with a default of 60000, one minute; isExpired on both entry types reads this field
     * at each call, so a new value also changes the lifetime of entries already cached.
     */
    private static int cacheTimeout =
        ContentSystem.getIntProperty("SecurityCacheTimeout", 60000);

    /**
     * When false, cache lookups report nothing and new entries are not stored; entries already
     * stored are kept but ignored until caching is enabled again.
     */
    private static boolean cacheEnabled =
        ContentSystem.getBoolProperty("SecurityCacheEnabled", true);

    /**
     * Opaque key handed to every getACL, getUUIDACL and setACL call on folders; it stays null
     * until init is called.
     */
    private static Object securityToken = null;

    /**
     * Private constructor: all behaviour is static.
     */
    private ContentSecurityManager() {}

    /**
     * Shared by both cache entry types and by the admin group entry; keys are folder or account
     * UUID strings plus the activity URI used in getAdminAccountGroups, and each reader casts the
     * value to the entry type it expects.
     */
    private static final SoftCache softcache = new SoftCache();

    // private ContentSecurityManager.ACLCacheEntry
    private static class ACLCacheEntry {

        /**
         * Creation time in milliseconds; the entry is expired once cacheTimeout has passed since
         * this moment.
         */
        private long      timeStamp;
        /**
         * Effective ACL in collapsed form, keyed by account UUID strings and PortalId objects, so
         * the entry holds no Account instances and is re-expanded against a Site on demand.
         */
        private Map       effectiveACL;

        ACLCacheEntry( Map acl ) throws DataException {
            // Collapsing copies the map and clones its portal role maps, so later changes to the
            // caller's acl do not reach the cached entry.
            this.effectiveACL = collapseACL( acl );
            this.timeStamp = System.currentTimeMillis();
        }

        public boolean isExpired() {
            // Example: created at t=1000 with a 60000 ms timeout, the entry is still valid at
            // t=61000 and expired from t=61001, because the test is strictly less-than.
            return timeStamp+cacheTimeout < System.currentTimeMillis();
        }

        public Map getACL( Site site ) throws DataException
        {
            // Each call builds a fresh Account-keyed map, so callers may modify the result without
            // touching the cache.
            return expandACL( site, effectiveACL );
        }

        // static private methods of inner class

        /**
         * Collapses an ACL by converting all Accounts into there UUID strings.
         */
        private static Map collapseACL( Map acl ) throws DataException {
            Map newAcl = new HashMap();
            Object key;
            // Account keys become their UUID strings, String keys are kept, PortalId keys are
            // replaced by a new PortalId with a cloned role map, and any other key is copied as it
            // is. An Account and its own UUID string in one input map land on one key, and
            // whichever the iteration reaches last wins.
            Iterator entries = acl.keySet().iterator();
            while( entries.hasNext() ) {
                key = entries.next();
                if( key instanceof Account ) {
                    newAcl.put( ((Unique)key).getUUID(), acl.get( key ) );
                } else if( key instanceof String ) {
                    newAcl.put( key, acl.get( key ) );
                } else if( key instanceof PortalId ) {
                    PortalAccessRoleMap parm = (PortalAccessRoleMap) acl.get( key );
                    PortalId id = (PortalId) key;
                    newAcl.put( new PortalId( id.classId, id.objectId ), parm.clone() );
                } else {
                    newAcl.put( key, acl.get( key ) );
                }
            }
            return newAcl;
        }

        /**
         *Expands an ACL by converting UUID string that match accounts into those accounts.
         */
        private static Map expandACL( Site site, Map acl ) throws DataException {
            Map newAcl = new HashMap();
            Object key;
            // Only String and PortalId keys survive: a String is looked up as a unique object of
            // the site and cast to Account, while keys of any other type are left out of the
            // result.
            Iterator entries = acl.keySet().iterator();
            while( entries.hasNext() ) {
                key = entries.next();
                if( key instanceof String ) {
                    Account account;
                    try {
                        account = (Account)site.getUniqueObject( (String) key );
                    }
                    catch( DataNotFoundException e ) {
                        // A UUID the site no longer knows is dropped from the expanded ACL instead
                        // of failing the whole expansion.
                        continue;
                    }
                    newAcl.put( account, acl.get( key ) );
                } else if( key instanceof PortalId ) {
                    PortalAccessRoleMap parm = (PortalAccessRoleMap) acl.get( key );
                    PortalId id = (PortalId) key;
                    newAcl.put( new PortalId( id.classId, id.objectId ), parm.clone() );
                }
            }
            return newAcl;
        }
    }

    // private ContentSecurityManager.AccountCacheEntry

    private static class AccountCacheEntry {
        private long      timeStamp;
        /**
         * True only for AccountUser accounts reporting isAdmin; such entries are built without
         * groups.
         */
        private boolean   isAdmin;
        /**
         * Null for administrators, since getAccountCacheEntry does not fetch their groups.
         */
        private Set       groups;  // <AccountGroup>
        /**
         * UUIDs of the groups, built once here so getRole can match them against UUID-keyed ACL
         * entries; stays null when groups is null.
         */
        private Set       groupUUIDs;  // <String>

        AccountCacheEntry( boolean isAdmin, Set groups ) {
            this.isAdmin   = isAdmin;
            this.groups    = groups;
            if( groups != null ) {
                groupUUIDs = new HashSet();
                Iterator itr = groups.iterator();
                while(itr.hasNext()) {
                    AccountGroup group = (AccountGroup) itr.next();
                    try {
                        // A group whose UUID cannot be read is skipped, so groupUUIDs may hold
                        // fewer entries than groups.
                        groupUUIDs.add( group.getUUID() );
                    }
                    catch( DataException e ) { }
                }
            }
            this.timeStamp = System.currentTimeMillis();
        }

        public boolean isExpired() {
            return timeStamp+cacheTimeout < System.currentTimeMillis();
        }
    }

    /**
     * Sets the security token once; a second call throws.
     */
    public static void init( Object newSecurityKey ) {
        // Once a non-null token is stored, later calls throw; a call with null leaves the token
        // unset, so another init is still accepted.
        if( securityToken != null )
            throw new RuntimeException( "SecurityKey already set!" );
        securityToken = newSecurityKey;
    }

    /**
     * Convenience method for calling:  getAcl( item, false )
     */
    public static Map getACL( Folderable item )
        throws DataException
    {
        return getACL( item, false );
    }

    /**
     * Gets the ACL for the given item.  Only done for Folders.
     */
    public static Map getACL( Folderable item, boolean uuidMap )
        throws DataException
    {
        TRACE( "getACL uuidMap="+uuidMap, item );

        // Non-folder items throw UnsupportedOperationException before any data access.
        if( !( item instanceof Folder ) )
            throw new UnsupportedOperationException( "Operation permitted only on Folders" );

        // A UUID-keyed map needs the concrete RdbiDirectoryObject type; a Folder of any other
        // class fails at this cast.
        if( uuidMap )
            return ((RdbiDirectoryObject)item).getUUIDACL( securityToken );
        else
            return item.getACL( securityToken );
    }

    /**
     * Sets the ACL for item.  Only Folders can have ACLs.
     */
    public static void setACL( Folderable item, Map acl )
        throws DataException
    {
        TRACE( "setACL", item );

        if( !( item instanceof Folder ) )
            throw new UnsupportedOperationException( "Operation permitted only on Folders" );

        // The current user of the item's site must hold SECURITY_EDIT; otherwise
        // ContentSecurityException propagates and neither cache nor ACL is touched.
        checkPermission( item, Permission.SECURITY_EDIT );

        // Invalidation uses the folder's UUID, the same key cacheEffectiveACL stores this folder's
        // entry under and lists as a dependant of descendant entries whose ACL came from this
        // folder or above.
        softcache.deleted( ((Unique)item).getUUID() );

        item.setACL( securityToken, acl );
    }

    /**
     * Calls getEffectiveAcl( item, false ).
     */
    public static Map getEffectiveACL( Folderable item )
        throws DataException
    {
        return getEffectiveACL( item, false );
    }

    /**
     * Returns the effective ACL for item.
     */
    public static Map getEffectiveACL( Folderable item, boolean uuidMap )
        throws DataException
    {
        TRACE( "getEffectiveAcl uuidMap="+uuidMap, item );

        Folder folder;

        // A non-folder item takes the effective ACL of the folder containing it.
        if( !( item instanceof Folder ) ) {
            folder = item.getContainer();
        } else {
            folder = (Folder) item;
        }

        // The expand flag is the inverse of uuidMap: a UUID-keyed request gets the cached map as
        // stored, an Account-keyed one gets it expanded against the site.
        Map cached = getCachedEffectiveACL( folder, !uuidMap );
        if( cached != null )
            return cached;

        //get folder user acl
        Folderable aclHolder = folder;
        // aclHolder tracks which folder actually supplied the ACL; cacheEffectiveACL uses it to
        // decide the entry's dependants.
        Map acl = getACL( folder, uuidMap );

        if( acl.size() == 0 && !folder.isRoot() ) {
            // An empty ACL means the folder defines none of its own, so ancestors are searched
            // upward for the nearest non-empty one, stopping below the root. Example: for /a/b/c
            // where only /a has entries, c and then b come back empty, a is read and becomes
            // aclHolder. If the root is reached first, acl stays empty and aclHolder is the last
            // ancestor examined.
            Folder container = folder.getContainer();
            //Climb parent folders to get acls
            while( acl.size() == 0 && container != null && !container.isRoot() ) {
                //Found a cached copy
                acl = getCachedEffectiveACL( container, !uuidMap );
                // A cached ancestor entry already includes that ancestor's inheritance, so the
                // folder reuses it, records the ancestor as holder, and returns the map keyed the
                // way the caller asked.
                if( acl != null ) {
                    TRACE_ITEM( "\tusing cached parent acl", container );
                    cacheEffectiveACL( folder, acl, container );
                    return acl;
                }
                acl = getACL( container, uuidMap );
                aclHolder = container;
                if( acl.size() == 0 ) {
                    container = container.getContainer();
                }
            }
        }

        // Combine the acls
        if( acl != null ) {
            // Inherited entries come from every ancestor, not only the holder, so an
            // administrator-level grant higher up still reaches a folder whose ACL came from a
            // closer ancestor.
            Map inheritedACL = getInheritedACL( folder, uuidMap );
            Iterator keys = inheritedACL.keySet().iterator();
            Object key;

            while( keys.hasNext() ) {
                key =  keys.next();
                Object inheritedValue = inheritedACL.get( key );
                Object value = acl.get( key );

                // For a portal object the inherited role replaces the local one at each access
                // level the inherited map names; other levels keep the local role. Example: local
                // levels {1: A, 2: B} with inherited {2: C} give {1: A, 2: C}.
                if( key instanceof PortalId ) { // handle Portal Objects
                    PortalAccessRoleMap itemParm = (PortalAccessRoleMap) value;
                    if( itemParm == null ) {
                        acl.put( key, inheritedValue );
                        continue;
                    }

                    PortalAccessRoleMap parm = (PortalAccessRoleMap) inheritedValue;
                    Iterator levels = parm.getAccessRoleMap().keySet().iterator();

                    while( levels.hasNext() ) {
                        Integer level = (Integer) levels.next();
                        itemParm.setRole( level, parm.getRole( level ) );
                    }
                } else {     // handle Accounts and UUIDs

                    Role inheritedRole = (Role) inheritedValue;
                    Role role          = (Role) value;
                    // An account or UUID takes the inherited role only when it has no local role
                    // or the inherited one compares higher, so inheritance can raise a role but
                    // never lower it.
                    if( ( role == null ) || ( inheritedRole.compareTo( role ) > 0 ) )
                    {
                        acl.put( key, inheritedRole );
                    }
                }
            } // while( keys.hasNext() )
        } else {
            // With no ACL map at all, the effective ACL is just the inherited entries.
            acl = new HashMap();
            Map inheritedACL = getInheritedACL( folder, uuidMap );
            acl.putAll( inheritedACL );
        }
        // At this point acl now contains the effective acl.

        ACLCacheEntry entry = cacheEffectiveACL( folder, acl, aclHolder );

        // With caching on, the UUID-keyed result is a copy of the new entry's collapsed map; with
        // caching off the map is collapsed here. Since acl is already UUID-keyed when uuidMap is
        // true, collapsing only copies it and clones the portal role maps.
        if( uuidMap ) {
            return entry != null ? new HashMap( entry.effectiveACL ) : ACLCacheEntry.collapseACL( acl );
        }
        // The Account-keyed map built above is returned itself; the cache keeps its own collapsed
        // copy.
        return acl;
    }

    /**
     * getCachedEffectiveACL
     *
     * Get Cached Effective ACL, expanded to accounts if expand is true.
     *
     */
    private static Map getCachedEffectiveACL( Folderable item, boolean expand )
        throws DataException
    {

        // A null result makes every caller rebuild from the stored ACLs.
        if( !cacheEnabled ) {
            return null;
        }

        TRACE( "getCachedEffectiveAcl", item );

        String     uuid    = ((Unique)item).getUUID();
        ACLCacheEntry entry   = (ACLCacheEntry) softcache.get( uuid );
        if( entry == null ) {
            log.trace( "\tAcl Not Cached" );
            return null;
        }

        // An expired entry is removed and treated as a miss.
        if( entry.isExpired() ) {
            log.trace( "\tExpire acl from cache" );
            softcache.remove( uuid );
            return null;
        }

        log.trace( "\tFound Acl in cache" );
        // Either branch returns a new map, so callers may change it freely.
        return expand ? entry.getACL( getSite( item ) ) : new HashMap( entry.effectiveACL );
    }

    /**
     * cacheEffectiveACL()
     *
     * Stores Effective ACL in a cache.
     * @param item The item to cache the ACL for.
     * @param acl The Acl to cache.
     * @param aclHolder The Item that the acl is from. (may be the same as item)
     * @return Returns a ContentSecurityManager.ACLCacheEntry or null (if caching is not enabled)
     */
    private static ACLCacheEntry cacheEffectiveACL( Folderable item, Map acl, Folderable aclHolder )
        throws DataException
    {

        if( !cacheEnabled ) {
            return null;
        }

        TRACE( "cacheEffectiveAcl", item );
        TRACE_ITEM( "\tAclHolder", aclHolder );

        String     uuid   = ((Unique)item).getUUID();
        ACLCacheEntry entry  = new ACLCacheEntry( acl );
        ArrayList  dependants = new ArrayList();

        // When the ACL came from an ancestor, the UUIDs of each folder from the item's container
        // up to and including that ancestor become dependants; the walk also stops below the root.
        // Example: /a/b/c whose ACL came from /a records the UUIDs of b and a. An item holding its
        // own ACL records none.
        if( aclHolder != null && !aclHolder.equals( item ) ) {
            Folder folder = item.getContainer();

            while( folder != null && !folder.isRoot() ) {
                TRACE_ITEM( "\tDepends on", folder );
                dependants.add( folder.getUUID() );
                if( folder.equals( aclHolder ) ) {
                    break;
                }
                folder = folder.getContainer();
            }
        }

        // Storing the dependants with the entry links this folder's cached ACL to the ancestors it
        // was copied from.
        softcache.put( uuid, entry, dependants );
        return entry;
    }

    private static AccountCacheEntry getAccountCacheEntry( Account account ) throws DataException {
        AccountCacheEntry entry = null;
        String            uuid  = account.getUUID();

        if( cacheEnabled ) {
            entry = (AccountCacheEntry)softcache.get( uuid );
            // An expired entry is ignored and later overwritten by the rebuilt one.
            if( entry != null && entry.isExpired() ) {
                entry = null;
            }
        }

        if( entry == null ) {
            boolean isAdmin = false;

            // Only AccountUser accounts can be administrators; groups and other account kinds
            // start non-admin.
            if( account instanceof AccountUser ) { // check for admin
                isAdmin = ((AccountUser)account).isAdmin();
            }

            // Groups are not fetched for administrators, since getRole returns for them before
            // consulting groups.
            entry = new AccountCacheEntry( isAdmin, isAdmin?null:account.getGroups() );
            if( cacheEnabled ) {
                softcache.put( uuid, entry );
            }
        }
        return entry;
    }

    /**
     * Gets the Account Groups (or their UUID's) with Administrator privilages
     */
    private static Set getAdminAccountGroups( Site site, boolean uuids ) throws DataException {
        // The activity URI doubles as the cache key, sharing the cache with UUID-keyed entries;
        // the entry uses AccountCacheEntry only for its group set and UUID set.
        String uri = "uri://uri.lansadex.com/activity/administer/content";
        AccountCacheEntry entry  = null;
        if( cacheEnabled ) {
            entry = (AccountCacheEntry)softcache.get( uri );
            if( entry != null && entry.isExpired() ) {
                entry = null;
            }
        }

        if( entry == null ) {
            AccountToolbox actbox = site.getAccountToolbox();

            //We need to get the list of groups with this permission.
            Set groups = actbox.getGroupsByActivityRight( uri );
            entry = new AccountCacheEntry( false, groups );
            if( cacheEnabled ) {
                softcache.put( uri, entry );
            }
        }

        // Both sets come from the same cached entry, so UUID and object requests see the same
        // groups.
        return uuids ? entry.groupUUIDs : entry.groups;
    }

    /**
     * Expands a PortalAccessRoleMap into a flat Map of accounts to Roles.  Only
     * accounts in an ACL that are in the PortalAccessRoleMap parm are added to
     * the acl
     */
    private static void expandToACL( PortalAccessRoleMap pa, Map acl, Site site,
                                     boolean uuidMap )
        throws DataException
    {
        Account   account;
        PortalToolbox ptbox = site.getPortalToolbox();
        AccountToolbox actbox = site.getAccountToolbox();

        // Get ACL of Portal Object and parse through it.
        Set objectAcl = ptbox.getPortalObjectACL( pa.getId() );
        // Each portal access entry names a user or group by class id and object id plus an access
        // level, and the level selects a Role through pa; entries whose level maps to no role or
        // to NOACCESS are skipped.
        Iterator entries = objectAcl.iterator();
        while( entries.hasNext() ) {
            PortalAccessListEntry pe = (PortalAccessListEntry) entries.next();

            //get the entry account (class id 1 is a user, otherwise a group)
            if( pe.getClassId() == 1 )
                account = actbox.getPortalUser( pe.getObjectId() );
            else
                account = actbox.getPortalGroup( pe.getObjectId() );

            Role newRole = pa.getRole( pe.getAccessLevel() );
            if( newRole == null || newRole.equals( Role.NOACCESS ) )
                continue;

            // Roles are only raised: an existing entry is replaced when the portal role compares
            // higher. The map is modified in place, so the caller must not be iterating over it.
            Object key = uuidMap ? (Object)account.getUUID() : (Object)account;
            Role oldRole = (Role) acl.get( key );
            if( oldRole == null || newRole.compareTo( oldRole ) >  0 )
            {
                if( log.isTraceEnabled() ) {
                    log.trace( "expandToAcl: Updating \""+account.getName()+
                               "\" to \""+newRole+"\" because of Portal Object: \""+
                               pa.getName( site )+"\" access level: \""+
                               pe.getAccessLevel()+"\"." );
                }
                if( uuidMap )
                    acl.put( account.getUUID(), newRole );
                else
                    acl.put( account, newRole );
            }
        }
    }

    /**
     * Calls getInheritedACL( item, false ).
     */
    public static Map getInheritedACL( Folderable item )
      throws DataException
    {
        return getInheritedACL( item, false );
    }

    /**
     * getInheritedACl returns all the "Admin rights" the current item is inheriting
     * from it's parents.
     */
    public static Map getInheritedACL( Folderable item, boolean uuidMap ) throws DataException {
        TRACE( "getInheritedACL", item );

        Site site = getSite( item );
        Folder c;
        Object key;
        Iterator iter, keys, entries;

        Map     acl = new HashMap(); // to hold return result
        // A root folder inherits nothing from ancestors; any other item, including a non-folder,
        // starts the walk at its container, so a folder's own ACL is not part of its inherited
        // ACL.
        if( !( item instanceof Folder ) || !((Folder) item).isRoot() ) {

            c = item.getContainer();
            // The walk stops below the root, whose ACL is never read. Later puts replace earlier
            // ones, so when several ancestors grant the same key the outermost ancestor's entry is
            // kept, even if it compares lower than a closer one.
            while( c != null && !c.isRoot() ) {
                Map testAcl = getACL( c, uuidMap );

                if( testAcl != null && testAcl.size() != 0 ) {
                    keys = testAcl.keySet().iterator();

                    while( keys.hasNext() ) {
                        key = keys.next();
                        if( key instanceof Account     ||
                            key instanceof String )
                        {
                            //process account key alone
                            Role role = (Role) testAcl.get( key );
                            // Only roles at or above SECTION_ADMINISTRATOR are inherited; lesser
                            // grants stay with the folder that made them.
                            if( role.compareTo( Role.SECTION_ADMINISTRATOR ) >= 0 ) {
                                if( log.isTraceEnabled() ) {
                                    log.trace( "\tinheriting \""+key+"\" as "+role );
                                }
                                acl.put( key, role );
                            }
                        }
                        else
                        {
                            //process portal object

                            PortalAccessRoleMap testPa = (PortalAccessRoleMap) testAcl.get( key );
                            if( log.isTraceEnabled() ) {
                                log.trace( "\tinheriting from portal object \""+testPa.getName( site ) );
                            }
                            boolean hasAdmin = false;

                            // A trimmed copy of the portal role map keeps only administrator-level
                            // access levels and is added only if at least one level qualifies.
                            PortalAccessRoleMap pa = new PortalAccessRoleMap( testPa.id );
                            entries = testPa.roleMap.keySet().iterator();

                            while( entries.hasNext() ) {
                                Integer accessLevel = (Integer) entries.next();
                                Integer roleId = (Integer) testPa.roleMap.get( accessLevel );
                                Role role  = Role.getRoleFromId( roleId );

                                if( role.compareTo( Role.SECTION_ADMINISTRATOR ) >= 0 ) {
                                    pa.roleMap.put( accessLevel, roleId );
                                    hasAdmin = true;
                                }
                            }
                            if( hasAdmin ) {
                                acl.put( key, pa );
                            }
                        }
                    } //~while( keys.hasNext() )
                }
                else
                {
                    TRACE_ITEM( "\tNo ACL found", c );
                }
                c = c.getContainer();
            } //~while( c != null && !c.isRoot() )
        }

        //Get list of account groups with 'Administration ACL'
        Set groups = getAdminAccountGroups( site, uuidMap );
        // Groups holding the administer-content activity right are added last as ADMINISTRATOR,
        // replacing any role an ancestor gave the same key; this happens for the root folder as
        // well.
        for( iter = groups.iterator(); iter.hasNext(); ) {
            Object group = iter.next();
            if( log.isTraceEnabled() ) {
                String label = "";
                if( uuidMap ) {
                    label = (String) group;
                } else {
                    label = ((Account) group).getName();
                }
                log.trace( "\tinheriting group \""+label+"\" from activity right as ADMINISTRATOR." );
            }
            acl.put( group, Role.ADMINISTRATOR );
        }

        return acl;
    }

    /**
     * Returns true if useris given permission on item.
     */
    public static boolean hasPermission( Account account, Folderable item, Permission permission )
        throws DataException
    {
        TRACE( "hasPermission", account, item, permission );

        // A null permission counts as granted. A ContentSecurityException becomes false, while
        // DataException still propagates.
        boolean ok = true;
        if( permission != null )
        {
            try {
                checkPermission( account, item, permission );
            } catch( ContentSecurityException e ) {
                ok = false;
            }
        }

        if( log.isTraceEnabled() ) {
            log.trace( "\thasPermission="+ok );
        }
        return ok;
    }

    /**
     * Checks permission on item of the currentUser
     */
    public static boolean hasPermission( Folderable item, Permission permission )
        throws DataException
    {
        // The item must also implement Siteable; the current user comes from its site.
        return hasPermission( ((Siteable)item).getSite().getCurrentUser(), item, permission );
    }

    /**
     * Checks permission on item using the objects default permission.
     */
    public static boolean hasPermission( Account account, Folderable item )
        throws DataException
    {
        return hasPermission( account, item, Role.getItemPermission( item ) );
    }

    /**
     * Checks permission on item of the current user.
     */
    public static boolean hasPermission( Folderable item )
        throws DataException
    {
        return hasPermission( item, Role.getItemPermission( item ) );
    }

    /**
     * Throws an exception if account does not have sufficient permissions on item.
     */
    public static void checkPermission( Account account, Folderable item, Permission permission )
        throws DataException, ContentSecurityException
    {
        TRACE( "checkPermission", account, item, permission );

        // The Role's own checkPermission is what throws ContentSecurityException; a null
        // permission is never checked.
        if( permission != null )
            getRole( account, item ).checkPermission( permission );
    }

    /**
     * Checks permission on item of the current user.
     */
    public static void checkPermission( Folderable item, Permission permission )
        throws DataException, ContentSecurityException
    {
        checkPermission( ((Siteable)item).getSite().getCurrentUser(), item, permission );
    }

    /**
     * Checks permission on item using the objects default permission.
     */
    public static void checkPermission( Account account, Folderable item )
        throws DataException, ContentSecurityException
    {
        checkPermission( account, item, Role.getItemPermission( item ) );
    }

    /**
     * Checks permission on item of the current user.
     */
    public static void checkPermission( Folderable item )
        throws DataException, ContentSecurityException
    {
        checkPermission( item, Role.getItemPermission( item ) );
    }


    /**
     * Returns the role the account has on the given item.  If the item is a new object
     * that what not persisted with a container, then a role of ADMINISTRATOR is
     * returned.
     */
    public static Role getRole( Account account, Folderable item )
        throws DataException, ContentSecurityException
    {
        TRACE( "getRole", account, item );

        // An unsaved item is treated as fully accessible before any account or ACL data is read.
        if( !((Editable)item).isPersistent() ) {
            log.trace( "\titem not persisted with no container: role = ADMINISTRATOR" );
            return Role.ADMINISTRATOR;
        }

        // The entry supplies both the admin flag and the group UUIDs used below.
        AccountCacheEntry entry = getAccountCacheEntry( account );

        // if user isAdmin, or system admin, then role ends up being Role.ADMINISTRATOR
        if( entry.isAdmin ) {
            log.trace( "\tuser.isAdmin()" );
            return Role.ADMINISTRATOR;
        } else if( item instanceof Folder && ((Folder)item).isRoot() ) {
            // The admin test comes first, so administrators still get ADMINISTRATOR on the root
            // folder; everyone else gets NOACCESS there.
            log.trace( "\titem is Root folder: role = NOACCESS" );
            return Role.NOACCESS; //can't give access to the root folder
        }

        // Get Effective ACLs
        // Return role in effect, evaluating member default roles, and group default roles
        Map effective = getEffectiveACL( item, true );

        // Expand out Portal access roles
        Map acl = new HashMap( effective );
        // Portal entries are expanded into a copy while iterating the original, because
        // expandToACL adds keys and adding to the iterated map would make the iterator fail.
        Site site = getSite( item );
        Object key;
        Iterator iter = effective.keySet().iterator();
        while( iter.hasNext() ) {
            key = iter.next();
            if( !( key instanceof PortalId ) ) {
                continue;
            }

            expandToACL( (PortalAccessRoleMap)effective.get( key ), acl, site, true );
        }

        // The account's own entry is its starting role, NOACCESS when absent.
        Role tmpRole = (Role) acl.get( account.getUUID() );
        Role role   = (tmpRole == null )? Role.NOACCESS : tmpRole;
        Set  groups = entry.groupUUIDs;
        // groupUUIDs is null when the group set was null, leaving only the account's own entry.
        // Otherwise each entry keyed by one of the account's group UUIDs may raise the role, so
        // the result is the highest of the own role and all group roles; example: own role
        // NOACCESS and a group granted SECTION_ADMINISTRATOR yields SECTION_ADMINISTRATOR whenever
        // that compares higher.
        if( groups != null ) {

            for( Iterator i = acl.entrySet().iterator(); i.hasNext(); ) {

                Map.Entry e = (Map.Entry) i.next();
                if( groups.contains( e.getKey() ) ) {

                    tmpRole = (Role) e.getValue();
                    if( tmpRole != null && role.compareTo( tmpRole ) < 0 ) {

                        if( log.isTraceEnabled() ) {
                            log.trace( "\tUpgrade Role for group "+e.getKey()+": "+tmpRole );
                        }
                        role = tmpRole;
                    }
                }
            }
        }
        if( log.isTraceEnabled() ) {
            log.debug( "\tRole: "+role );
        }
        return role;
    }

    /**
     * Returns the role the current user has on the given item.
     */
    public static Role getRole( Folderable item )
        throws DataException, ContentSecurityException
    {
        AccountUser user = ((Siteable)item).getSite().getCurrentUser();
        return getRole( user, item );
    }

    public static void clearCache()
    {
        log.info( "Clearing Security Cache" );
        // Drops ACL, account and admin group entries alike.
        softcache.clear();
    }

    public static void setCacheTimeout( int timeout )
    {
        log.info( "Setting new cache timeout" );
        // Takes effect at the next isExpired check of any entry, old or new.
        cacheTimeout = timeout;
    }

    public static void enableCache( boolean enable )
    {
        if( enable ) {
            log.info( "Enable Security Cache" );
        }
        else {
            log.info( "Disable Security Cache" );
        }

        // Disabling does not remove stored entries; clearCache frees them.
        cacheEnabled = enable;
    }

    private static Site getSite( Folderable item )
    {
        // Every item passed here must also implement Siteable, or the cast throws
        // ClassCastException.
        return ((Siteable)item).getSite();
    }

    ////////////////// Tracing Code

    private static void TRACE_FUNC( String name, String[] params )
    {
        if( log.isTraceEnabled() ) {
            // Example: name getRole with parameters x and /a/b logs getRole("x","/a/b"). Twenty
            // characters per parameter is only the initial buffer capacity.
            StringBuffer      sb  = new StringBuffer( params.length * 20 );

            sb.append( name ).append( "(" );
            int len = params.length;
            int last = params.length - 1;
            for( int i=0;i<len;i++ ) {
                sb.append( "\"" ).append( params[i] ).append( "\"" );
                if( i < last ) {
                    sb.append( ',' );
                }
            }
            sb.append( ')' );
            log.trace( sb.toString() );
        }
    }

    private static void TRACE( String func, Account account, Folderable item,
                               Permission permission )
        throws DataException
    {
        // The name and path lookups, which can throw DataException, run only when trace logging is
        // enabled.
        if( log.isTraceEnabled() ) {
            String[]          params  = {
                account.getName(),
                item.getPathName( "/" ),
                "Permission."+permission
            };
            TRACE_FUNC( func, params );
        }
    }

    private static void TRACE( String func, Account account, Folderable item )
        throws DataException
    {
        if( log.isTraceEnabled() ) {
            String[]          params  = {
                account.getName(),
                item.getPathName( "/" )
            };
            TRACE_FUNC( func, params );
        }
    }

    private static void TRACE( String func, Folderable item )
        throws DataException
    {
        if( log.isTraceEnabled() ) {
            String[]          params  = {
                item.getPathName( "/" )
            };
            TRACE_FUNC( func, params );
        }
    }

    private static void TRACE_ITEM( String label, Folderable item )
        throws DataException
    {
        if( log.isTraceEnabled() ) {
            // A null item prints as null instead of failing.
            log.trace( label + ": \"" + ( item == null ? "null" : item.getPathName( "/" ) ) + "\"" );
        }
    }
}
