/*
 * Runs an HTTP editor for the access control list of one folder, kept as two maps keyed by
 * PortalId: one for accounts (users and groups, held as ContentUser) and one for other portal
 * objects (held as PortalSecurityMap, one PortalSecurityEntry per access level). The constructor
 * fills both maps from the folder's effective and inherited ACLs. updateState copies submitted
 * role fields into them, executeActions applies the chosen action to them, and updatePage copies
 * them into a new SectionSecurityPage. Toggling inheritance parks the local maps in the session
 * fields so a later toggle back restores them. ACTION_FINISH turns the maps back into an ACL,
 * stores it on the folder and saves it.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.PortalAccessRoleMap;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PT_CLASSIDS;
import com.lansadex.content.util.portal.PortalId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SectionSecurityClient extends PortalClient
{
    private static Log log = LogFactory.getLog(SectionSecurityClient.class);

    /**
     * Holds one ContentUser per PortalId, where the class id is the user or group class id;
     * updateAccounts and initSecurity replace the whole map rather than editing it.
     */
    private HashMap accountAcl;      // account entries mapped by portal id
    private HashMap portalObjectAcl; // security on portal objects
    /**
     * Local account map parked by initSecurity when switching to inherited security and restored
     * when switching back; it stays null until such a switch happens with a local map in place.
     */
    private HashMap sessionAcl;
    private HashMap sessionPortalObjectAcl;
    private List roles;              // roles offered for selection
    private Folder item;             // item being configured
    /**
     * When false, ACTION_FINISH passes a null ACL to setACL instead of building one from the maps.
     */
    private boolean isSecured = false; // true if item is currently secured
    private boolean isFromPortletWizard = false; // true when opened from the portlet wizard
    /**
     * addAcl sets this to null once the object already has an entry in portalObjectAcl.
     */
    private PortalId shortcutObjectId = null; // portal object added on post

    /**
     * Shared by every request through getSectionSecurityPage.
     */
    protected static final HttpClient.HttpClientFactory factory = new SectionSecurityClientFactory();

    /**
     * Matched against HttpClient.getActionId in executeActions, where action 0 closes the editor
     * without saving.
     */
    public static final int ACTION_UPDATE_ACCOUNTS = 101;
    public static final int ACTION_FINISH = 102;
    public static final int ACTION_REMOVE_ACCOUNTS = 103;
    public static final int ACTION_TOGGLE_INHERIT = 104;
    public static final int ACTION_UPDATE_PORTAL_OBJECTS = 105;
    public static final int ACTION_ADD_SHORTCUT_OBJECT = 106;

    public SectionSecurityClient(String itemId, Application application, boolean isFromPortletWizard, PortalId shortcutObjectId) throws DataException
    {
        super(application);

        // Drops the first and last roles and reverses the rest, so A,B,C,D,E offers D,C,B; the
        // sublist is a view backed by the returned list.
        List list = Role.getAll();
        roles = list.subList(1, list.size() - 1); // ignore first and last entry
        Collections.reverse(roles);
        this.shortcutObjectId = shortcutObjectId;

        this.isFromPortletWizard = isFromPortletWizard;
        Site site = session.getSite();
        item = (Folder)site.getUniqueObject(site.makeUniqueId(itemId));

        // determine if item is already secured
        Map acl = ContentSecurityManager.getACL(item);
        // A folder counts as secured only when it has a non-empty ACL of its own.
        isSecured = (acl != null && acl.size() != 0);

        // An unsecured folder starts out showing its container's effective ACL, with every entry
        // flagged as inherited.
        initSecurity(!isSecured);
        defaultMessage();
    }

    public SectionSecurityClient(String itemId, Application application, boolean isFromPortletWizard) throws DataException
    {
        this(itemId, application, isFromPortletWizard, null);
    }

    /**
     * Resets the status message; with the portlet wizard it shows a notice naming the folder path
     * (type 3), and it falls back to an empty message of type 0 if the path lookup fails.
     */
    private void defaultMessage()
    {
        if (isFromPortletWizard)
        {
            try
            {
                String[] param = {item.getPath("/")};
                message = StringResource.get("SectionSecurityNotice", param);
                messageType = 3;
            }
            catch(DataException de)
            {
                message = "";
                messageType = 0;
                log.debug("Could not get path for folder");
            }
        }
        else
        {
            message = "";
            messageType = 0;
        }
    }

    /**
     * initialize the security maps
     * Called on intitiation and when inherit button is toggled
     * @param inherit true if want to inherit configuration
     */
    private void initSecurity(boolean inherit) throws DataException
    {
        if (!inherit)
        {
            // show security local to item
            if (sessionAcl != null)
            {
                // restore the acls cached before switching to inherited security
                accountAcl = sessionAcl;
            }
            else
                accountAcl = new HashMap();

            // do the same for portal objects
            if (sessionPortalObjectAcl != null)
                portalObjectAcl = sessionPortalObjectAcl;
            else
                portalObjectAcl = new HashMap();
        }
        else
        {
            // cache session acl for restoring after toggling apply up levels
            sessionAcl = accountAcl;
            // Parking the current maps before clearing them means local edits survive a round trip
            // through inherited mode.
            sessionPortalObjectAcl = portalObjectAcl;
            accountAcl = new HashMap();
            portalObjectAcl = new HashMap();
        }
        // get effective security
        // when inheriting, the effective acl of the container is used
        Folder aclBase = inherit ? item.getContainer() : item;
        // When inheriting, entries from the container's effective ACL are marked inherited;
        // otherwise the item's own effective ACL is marked local.
        addAcl(ContentSecurityManager.getEffectiveACL(aclBase), inherit);
        // Added second, so account entries with the same PortalId overwrite those from the first
        // pass, while portal object entries are merged level by level in addAcl.
        addAcl(ContentSecurityManager.getInheritedACL(item), true); // no matter which, this will be inherited
    }

    /**
     * Adds the entries of an access control list to the account and portal object maps.
     * Accounts go to accountAcl, portal object role maps go to portalObjectAcl.
     * @param acl control list to add
     * @param inherited true if any of the acl passed in was inherted from parents
     */
    private void addAcl(Map acl, boolean inherited) throws DataException
    {
        // The acl must not be null; keys that are neither Account nor PortalId are ignored.
        Set keys = acl.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext())
        {
            Object key = iter.next();

            if (key instanceof Account)
            {
                Account account = (Account)key;
                // Groups and single users get different class ids, so a group and a user with the
                // same portal object id stay separate keys.
                int classId = (account instanceof AccountGroup) ? PT_CLASSIDS.PT_USERGROUP_ID : PT_CLASSIDS.PT_USER_ID;
                int portalId = account.getPortalObjectId();                
                Role role = (Role)acl.get(account);
                PortalId pid = new PortalId(classId, portalId);                                
                // put replaces any earlier entry for this id, so the last ACL passed in wins for
                // accounts.
                accountAcl.put(pid, new ContentUser(pid, account, role.getId(), inherited));
            }
            else if (key instanceof PortalId)
            {
                PortalAccessRoleMap parm = (PortalAccessRoleMap)acl.get(key);
                // seach for existing entry
                PortalSecurityMap existing = (PortalSecurityMap)portalObjectAcl.get(key);
                if (existing != null)
                {
                    // need to combine in the case of merging in acls from child sections
                    existing.inherited = existing.inherited || inherited;
                    Iterator levels = parm.getAccessRoleMap().keySet().iterator();
                    while(levels.hasNext())
                    {
                        Integer level = (Integer)levels.next();
                        PortalSecurityEntry entry =  (PortalSecurityEntry)existing.edits.get(level);
                        Role role = parm.getRole(level);
                        // When a level already exists, an inherited role below section
                        // administrator gives way to the incoming role. An inherited section
                        // administrator role or higher takes over instead. If neither applies, the
                        // existing entry is kept. A level missing from existing.edits is added with
                        // the incoming role.
                        if (entry == null)
                        {
                            existing.edits.put(level, new PortalSecurityEntry(role, inherited));
                            continue;
                        }
                        // Example: an existing inherited entry below SECTION_ADMINISTRATOR takes
                        // the incoming role and is marked local, even when the incoming ACL is
                        // itself inherited.
                        if (entry.inherited && entry.role.compareTo(Role.SECTION_ADMINISTRATOR)<0)
                        {
                            entry.inherited = false;
                            entry.role = role;
                        }
                        else if (inherited && role.compareTo(Role.SECTION_ADMINISTRATOR)>=0)
                        {
                            // inherited section administrator rights or higher
                            entry.role = role;
                            entry.inherited = true;
                        }
                    }
                }
                else
                {
                    portalObjectAcl.put(key, new PortalSecurityMap((PortalAccessRoleMap)acl.get(key), inherited));
                }
            }
        }
        // Runs after every merge, so the page receives a null shortcut id once that object is
        // already listed.
        if (shortcutObjectId != null && portalObjectAcl.containsKey(shortcutObjectId))
            shortcutObjectId = null;
    }

    // static method for accessing this client from the servlet
    public static SectionSecurityPage getSectionSecurityPage(HttpServletRequest request, HttpServletResponse response)
    {
        // The factory builds or supplies the client; the result is cast to the page type this
        // client produces.
        return (SectionSecurityPage)PortalClient.getHttpPage(factory, request, response);
    }

    /**
     * see HttpClient.updateState
     */
    protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
    {
        if (!super.updateState(request, response))
            return false;

        // read account roles
        Set portalIds =  accountAcl.keySet();
        Iterator iter = portalIds.iterator();
        while(iter.hasNext())
        {
            PortalId id = (PortalId)iter.next();
            ContentUser user = (ContentUser)accountAcl.get(id);
            String roleId = request.getParameter(new StringBuffer().append("user_").append(id.classId).append("_").append(id.objectId).append("_role").toString());
            if (roleId != null)
            {
                user.role = Integer.parseInt(roleId);
            }
        }

        iter = portalObjectAcl.keySet().iterator();
        while(iter.hasNext())
        {
            PortalId id = (PortalId)iter.next();
            PortalSecurityMap psm = (PortalSecurityMap)portalObjectAcl.get(id);
            // Level fields are named <classId>_<objectId>_<level>, e.g. 5_17_3.
            String paramName = new StringBuffer().append(id.classId).append("_").append(id.objectId).append("_").toString();
            int al = 0;
            // al gains one bit per pass, giving the levels 1, 3, 7 and 15 in turn, so only these
            // four cumulative levels are read.
            for (int i=0; i<4; i++)
            {
                al |= 1 << i;
                String roleId = request.getParameter(new StringBuffer(paramName).append(al).toString());
                if (roleId != null && !roleId.equals(""))
                {
                    // A level with no entry yet gets a NOACCESS entry here, so submitting a role
                    // for it adds that level; inherited entries are left unchanged.
                    PortalSecurityEntry entry =  psm.getPortalSecurityEntry(al);
                    if (entry.isInherited()) {
                        continue;
                    } else {
                        entry.role = Role.getRoleFromId(Integer.parseInt(roleId));
                    }
                }
            }
        }

        return true;
    }

    /**
     * see HttpClient.updatePage or PortalClient.updatePage
     */
    protected boolean updatePage()
    {
        // A new page is built on each call, copying the current map contents and role list.
        SectionSecurityPage page = new SectionSecurityPage(this);

        if (!super.updatePage(page))
            return false;

        // sort users
        page.users = new ArrayList(accountAcl.values());
        page.portalObjects = new ArrayList(portalObjectAcl.values());
        // Only accounts are sorted, by name ignoring case; portal objects keep the map's iteration
        // order.
        Collections.sort(page.users);

        page.roles = roles;
        page.isSecured = isSecured;

        // render page stuff
        page.shortcutObjectId = shortcutObjectId;
        if (shortcutObjectId != null)
        {
            try
            {
                // If the name lookup fails, the error is logged and the page shows the localized
                // "Error" text.
                page.shortcutObjectName = PortalAccessRoleMap.getName(session.getSite(), shortcutObjectId);
            }
            catch (DataException e)
            {
                log.error(e.getMessage(), e);
                page.shortcutObjectName = StringResource.get("Error");
            }
        }

        this.page = page;
        return true;
    }

    /**
     * Add new accounts to the security list
     * @param portalIds portalId of new accounts to add
     */
    private void updateAccounts(List portalIds) throws DataException
    {
        AccountToolbox toolbox = session.getSite().getAccountToolbox();

        Iterator iter = portalIds.iterator();
        HashMap oldAccounts = accountAcl;
        accountAcl = new HashMap();
        while (iter.hasNext())
        {
            PortalId id = (PortalId)iter.next();
            ContentUser user = (ContentUser)oldAccounts.get(id);
            if (user == null)
            {
                Account account = toolbox.getPortalAccount(id.getUUID());
                user = new ContentUser(id, account, Role.READER.getId(), false);
            }
            accountAcl.put(id, user);
        }

        // Inherited accounts missing from the submitted list are put back, so this action can't
        // remove inherited entries.
        iter = oldAccounts.keySet().iterator();
        while (iter.hasNext())
        {
            Object key = iter.next();
            ContentUser old = (ContentUser)oldAccounts.get(key);
            ContentUser user = (ContentUser)accountAcl.get(key);
            if (user == null && old.inherited)
                accountAcl.put(key, old);
        }
    }

    /**
     * Same rebuild as updateAccounts for portal objects: new ids start with an empty role map,
     * marked local, and inherited objects missing from the list are kept.
     */
    private void updatePortalObjects(List portalIds)
    {
        Iterator iter = portalIds.iterator();
        HashMap oldObjects = portalObjectAcl;
        portalObjectAcl = new HashMap();
        while (iter.hasNext())
        {
            PortalId id = (PortalId)iter.next();
            PortalSecurityMap psm = (PortalSecurityMap)oldObjects.get(id);
            if (psm == null)
            {
                PortalAccessRoleMap pa = new PortalAccessRoleMap(id);
                psm = new PortalSecurityMap(pa, false);
            }
            portalObjectAcl.put(id, psm);
        }

        iter = oldObjects.keySet().iterator();
        while (iter.hasNext())
        {
            Object key = iter.next();
            PortalSecurityMap old = (PortalSecurityMap)oldObjects.get(key);
            PortalSecurityMap map = (PortalSecurityMap)portalObjectAcl.get(key);
            if (map == null && old.inherited)
                portalObjectAcl.put(key, old);
        }
    }

    /**
     * Each value is "classId,objectId", e.g. "1,42" becomes PortalId(1, 42); a value without a
     * comma throws StringIndexOutOfBoundsException.
     */
    private List parsePortalIds(String [] idList)
    {
        int len = idList.length;
        ArrayList portalIds = new ArrayList(len);
        for (int i=0; i<len; i++)
        {
        	String object = idList[i];
        	int comma = object.indexOf(',');
        	int classId = Integer.parseInt(object.substring(0, comma));
        	int objectId = Integer.parseInt(object.substring(comma+1));
        	portalIds.add(new PortalId(classId, objectId));                
        }
        return portalIds;
    }
    
    /**
     * Parses a list split on ';', e.g. "1,42;2,7" gives two ids, using the same comma format as
     * the array form.
     */
    private List parsePortalIds(String idList)
    {
        ArrayList objectList = HttpClient.split(idList, ';');
        ArrayList portalIds = new ArrayList(objectList.size());
        Iterator iter = objectList.iterator();
        while (iter.hasNext())
        {
            String object = (String)iter.next();
            int comma = object.indexOf(',');
            int classId = Integer.parseInt(object.substring(0, comma));
            int objectId = Integer.parseInt(object.substring(comma+1));
            portalIds.add(new PortalId(classId, objectId));                
        }
        return portalIds;
    }
    /**
     * see HttpClient.executeActions or PortalClient.executeActions
     */
    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
    {
        // default message
        defaultMessage();

        try
        {
            int action = HttpClient.getActionId(request);

            switch (action)
            {
                // Closes without saving, discarding every change made in the maps.
                case 0:
                {
                    message = "";
                    messageType = 0;
                    close();
                    break;
                }
                case ACTION_UPDATE_ACCOUNTS:
                {
                    String objs = request.getParameter("param0");
                    if (objs != null)
                        updateAccounts(parsePortalIds(objs));
                    break;
                }
		    	case ACTION_FINISH:
			    {
                    // build map based on permissions
                    HashMap acl = null;
                    // acl stays null when the item is not secured, and that null is what setACL
                    // receives.
                    if (isSecured) {
                        acl = new HashMap();
                        // add accounts (users and groups)
                        Iterator iter = accountAcl.values().iterator();
                        while (iter.hasNext())
                        {
                            ContentUser user = (ContentUser)iter.next();
                            // Each account maps to the Role for its numeric id, inherited entries
                            // included.
                            acl.put(user.account, Role.getRoleFromId(user.role));
                        }

                        // add portal objects
                        iter = portalObjectAcl.values().iterator();
                        while (iter.hasNext())
                        {
                            PortalSecurityMap psm = (PortalSecurityMap)iter.next();
                            // Writes the level edits into the map's own PortalAccessRoleMap, which
                            // then goes into the ACL under its id.
                            PortalAccessRoleMap pa = psm.updatePortalAccessRoleMap();
                            acl.put(pa.getId(), pa);
                        }
                    	}

                    // save changes
                    DataEditor editor = new DataEditor(item);
                    try
                    {
                        // The editor is closed in the finally block even when setACL or save
                        // throws.
                        ContentSecurityManager.setACL(item, acl);
                        editor.save();
                    }
                    finally
                    {
                        editor.close();
                    }

				    message = "";
				    messageType = 0;

		    	    close();
                    break;
			    }
		        case ACTION_REMOVE_ACCOUNTS:
			    {
                    // Removes every account or object whose "classId,objectId" value is checked in
                    // the selectaccounts field.
                    String [] objs = request.getParameterValues("selectaccounts");
                    if(objs != null)
                        removeSecurityObjects(parsePortalIds(objs));
                    break;
                }
                case ACTION_TOGGLE_INHERIT:
                     // change isSecured to other value
                     initSecurity(isSecured);
                     isSecured = !isSecured;
                     break;

                case ACTION_UPDATE_PORTAL_OBJECTS:
                {
		            String objs = request.getParameter("param0");
		    		if (objs != null)
			    		updatePortalObjects(parsePortalIds(objs));
			        break;
		        }
                case ACTION_ADD_SHORTCUT_OBJECT:
                {
                    // add the new object to the list
                    if (shortcutObjectId != null)
                    {
                        // Replaces any existing entry for this id with an empty local one.
                        PortalAccessRoleMap pa = new PortalAccessRoleMap(shortcutObjectId);
                        portalObjectAcl.put(shortcutObjectId, new PortalSecurityMap(pa, false));
                    }
                    break;
                }

                default:
    			{
    				// Unknown action ids go to the base class.
    				super.executeActions(request, response);
    				break;
    			}

            }
        }
        catch (ContentException e)
        {
            // A ContentException that carries a user message shows it; any other shows the generic
            // "UnexpectedError" text. Either way messageType is 1, and the method still returns
            // true.
            if (e.hasUserMessage())
                message = e.getMessage();
            else
                message = StringResource.get("UnexpectedError");

            messageType = 1;
            log.error("SectionSecurityClient: Unexpected error.", e);
        }

        return true;
    }

    /**
     * delete an object from the security list
     */
    private void removeSecurityObjects(List portalIds)
    {
        Iterator ids = portalIds.iterator();
        while(ids.hasNext())
        {
            PortalId id = (PortalId)ids.next();
            // class ids 1 and 2 are users and groups
            if (id.classId == PT_CLASSIDS.PT_USER_ID || id.classId == PT_CLASSIDS.PT_USERGROUP_ID)
                accountAcl.remove(id);
            else
                portalObjectAcl.remove(id);
        }
    }

    /** ContentUser */
    public static class ContentUser implements Comparable
    {
        /**
         * id, name, role and inherited are public and written directly by updateState and
         * updateAccounts; role holds the numeric Role id.
         */
        public PortalId id;
        public String name;
        public int role;
        public boolean inherited;
        public Account account;

        public ContentUser(PortalId id, Account account, int role, boolean inherited) throws DataException
        {
            this.id = id;
            this.account = account;
            // The name is read once here, and compareTo uses it for sorting.
            this.name = account.getName();
            this.role = role;
            this.inherited = inherited;
        }

        public boolean isGroup()
        {
            return id.classId == PT_CLASSIDS.PT_USERGROUP_ID;
        }

        /**
         * Against a PortalSecurityMap a ContentUser sorts after it; between accounts the order is
         * by name, ignoring case.
         */
        public int compareTo(Object o)
        {
            if (o instanceof PortalSecurityMap)
                return 1;

            ContentUser u = (ContentUser)o;
            return name.compareToIgnoreCase(u.name);
        }

    }

    /** Portal Object Permissions for sorting and display
     * AccessRoleMap private to prevent updating of this data through the map
     */
    public class PortalSecurityMap implements Comparable
    {
        /**
         * Kept private so role changes reach it only through updatePortalAccessRoleMap.
         */
        private PortalAccessRoleMap pa;
        public String name;
        // map of level to PortalSecurityEntry objects
        public HashMap edits = new HashMap();
        /**
         * Set when any merged ACL was inherited; updateAccounts-style rebuilds keep inherited maps
         * that are missing from the submitted list.
         */
        public boolean inherited;

        /**
         * Looks up the display name (falling back to "Error") and copies each level's role into
         * edits, every entry taking this map's inherited flag.
         */
        public PortalSecurityMap(PortalAccessRoleMap pa, boolean inherited)
        {
            this.pa = pa;
            this.inherited = inherited;

            try
            {
                name = pa.getName(session.getSite());
            }
            catch (DataException e)
            {
                log.error(e.getMessage(), e);
                name = StringResource.get("Error");
            }

            // build list of rights
            Map map = pa.getAccessRoleMap();
            Iterator keys = map.keySet().iterator();
            while (keys.hasNext())
            {
                Integer key = (Integer)keys.next();
                edits.put(key, new PortalSecurityEntry(pa.getRole(key), inherited));
            }
        }

        /**
         * Pushes every entry's role back into the wrapped map and returns that same instance, not
         * a copy.
         */
        public PortalAccessRoleMap updatePortalAccessRoleMap()
        {
            Iterator keys = edits.keySet().iterator();
            while (keys.hasNext())
            {
                Integer key = (Integer)keys.next();
                PortalSecurityEntry entry = (PortalSecurityEntry)edits.get(key);
                pa.setRole(key, entry.role);
            }

            return pa;
        }

        /**
         * Creates and stores a local NOACCESS entry for an unknown level, so the caller always
         * gets an entry it can edit.
         */
        public PortalSecurityEntry getPortalSecurityEntry(int level)
        {
            Integer key = new Integer(level);
            PortalSecurityEntry entry = (PortalSecurityEntry)edits.get(key);
            if (entry == null)
            {
                // setup new entry for addition
                entry = new PortalSecurityEntry(Role.NOACCESS, false);
                edits.put(key, entry);
            }
            return entry;
        }

        public PortalId getId()
        {
            return pa.getId();
        }

        /**
         * A map sorts before a ContentUser; between maps the order is by name, case-sensitive.
         */
        public int compareTo(Object o)
        {
            if (o instanceof ContentUser)
                return -1;

            return name.compareTo(((PortalSecurityMap)o).name);
        }

    }

    /** PortalSecurityEntry - internal data to help sorting and rendering */
    public class PortalSecurityEntry
    {
        /**
         * Only settable through the constructor or directly by the enclosing client, which addAcl
         * does when merging.
         */
        private boolean inherited;
        public Role role;

        public PortalSecurityEntry(Role role, boolean inherited)
        {
            this.role = role;
            this.inherited = inherited;
        }

        public boolean isInherited()
        {
            return inherited;
        }

        public Role getRole()
        {
            // A null role reads as NOACCESS.
            return role == null ? Role.NOACCESS : role;
        }
    }

    /**
     * Factory for SectionSecurityClient
     */
    protected static class SectionSecurityClientFactory extends PortalClient.PortalClientFactory
    {
        /**
         * fid is required. A shortcut object is attached only when both poClassId and poObjectId
         * are present, since -1 in either means none, and pw turns on the portlet-wizard notice.
         */
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException
        {
            SectionSecurityClient client = null;

            // determine the item id
            String itemId = request.getParameter("fid");
            if (itemId == null)
                throw new ContentRuntimeException("SectionSecurityClient: Missing parameter (fid)");

            int poClassId = PortalClient.getIntParameter(request, "poClassId", -1);
            int poObjectId = PortalClient.getIntParameter(request, "poObjectId", -1);
            boolean isFromPortletWizard = HttpClient.getBooleanParameter(request, "pw", false);
            if (poClassId == -1 || poObjectId == -1)
                client = new SectionSecurityClient(itemId, new Application(getSession(request, response)), isFromPortletWizard);
            else
                 client = new SectionSecurityClient(itemId, new Application(getSession(request, response)), isFromPortletWizard, new PortalId(poClassId, poObjectId));

            return client;
        }

        public HttpPage createHttpPage(String message)
        {
            return new SectionSecurityPage(message);
        }

        public boolean forceRefresh()
        {
            return true;
        }
    }
}
