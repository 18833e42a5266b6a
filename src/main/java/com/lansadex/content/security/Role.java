package com.lansadex.content.security;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Template;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.security.error.ContentSecurityPermissionDeniedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Role class encapsulates/abstracts the particular roles (Publisher,
 * Author, etc.) and the permissions that correspond to them.  It is used
 * for permission security checks.
 *
 * <p>
 * The Role objects are not 'real' - they are really singletons.</p>
 *
 * <p>
 * The Role.hasPermission() method is the major procedural method.</p>
 */
public final class Role implements Comparable
{
    /** Log Object **/
    private static Log log = LogFactory.getLog(Role.class);

    /** The permissions mapped to this role. */
    private final HashSet permissions = new HashSet();

    /** The database identity of this role */
    private final int id;

    /**
     * This is the position in orderedRoles at construction time. It drives compareTo and getAll
     * ordering.
     */
    private final int orderedIndex;

    /** The String nameKey (without "Role" prefix). */
    private final String nameKey;

    // Static mapping from role ids to Role singleton instances
    private static final Map idRoles;
    // Static mapping from role nameKeys to Role singleton instances
    private static final Map nameKeyRoles;
    // Crudely preserve ordered list of constructed roles
    private static final List orderedRoles;

    /** Static, maximally powerful role */
    public static final Role ADMINISTRATOR;
    /** Static, less powerful role */
    public static final Role SECTION_ADMINISTRATOR;
    /** Static, intermediate role */
    public static final Role PRODUCER;
    /** Static, intermediate role */
    public static final Role EDITOR;
    /** Static, intermediate role */
    public static final Role CONTRIBUTOR;
    /** Static, nearly least powerful role */
    public static final Role SUBMITTER;
    /** Static, least powerful role */
    public static final Role READER;
    /** Static, default zero permission role */
    public static final Role NOACCESS;

    /**
     * The collections must exist before any Role is built, because the constructor writes to them.
     * The construction order fixes orderedIndex, with 0 for ADMINISTRATOR and 7 for NOACCESS.
     */
    static
    {
        idRoles = new HashMap();
        nameKeyRoles = new HashMap();
        orderedRoles = new ArrayList();
        //  read order == insertion order for ordered roles
        ADMINISTRATOR         = new Role( 11, "Administrator" );
        SECTION_ADMINISTRATOR = new Role( 16, "SectionAdministrator" );
        PRODUCER              = new Role( 12, "Producer" );
        EDITOR                = new Role( 17, "Editor" );
        CONTRIBUTOR           = new Role( 13, "Contributor" );
        SUBMITTER             = new Role( 14, "Submitter" );
        READER                = new Role( 41, "Reader" );
        NOACCESS              = new Role( 15, "NoAccess" );
    }

    /**
     * Bogus, simple constructor is used to create each of the singleton roles.
     * @param id the identity, database index
     * @param nameKey the name key (without the "Role" prefix)
     */
    private Role(int id, String nameKey)
    {
        this.id = id;
        this.nameKey = nameKey;
        // The index is read before this role is added, so the first role gets 0.
        this.orderedIndex = orderedRoles.size();
        setDefaultPermissions();
        // update static collections of roles
        idRoles.put( new Integer(id), this );
        nameKeyRoles.put( nameKey, this );
        orderedRoles.add( this );
    }

    /**
     * Grants follow the fall-through. For example, Editor (17) gets the publish and expire
     * permissions plus Contributor/Submitter's CONTENT and VERSIONING and Reader's PREVIEW and
     * READ. Contributor and Submitter get identical sets.
     */
    private void setDefaultPermissions()
    {
        // Cases fall through: each role also gets all permissions of the
        // roles below it.
        switch (id)
        {
            case 11: // Administrator
                permissions.add(Permission.ACCOUNTS);
            case 16: // SectionAdministrator
                permissions.add(Permission.SECURITY_EDIT);
                permissions.add(Permission.SECTION_ROLES);
                permissions.add(Permission.WORKFLOW);
                permissions.add(Permission.UNCHECKOUT);
                permissions.add(Permission.CHANGE_OWNER);
                permissions.add(Permission.WORKFLOW_JUMP);
            case 12: // Producer
                permissions.add(Permission.DEFINITIONS);
                permissions.add(Permission.TEMPLATES);
                permissions.add(Permission.ENUMERATIONS);
                permissions.add(Permission.HIDDEN_FOLDERS);
                permissions.add(Permission.FOLDERS);
                permissions.add(Permission.WORKFLOW_EDIT);
            case 17: // Editor
                permissions.add(Permission.PUBLISH);
                permissions.add(Permission.PUBLISH_FOLDERS);
                permissions.add(Permission.EXPIRE);
                permissions.add(Permission.EXPIRE_FOLDERS);
            case 13: // Contributor
            case 14: // Submitter
                permissions.add(Permission.CONTENT);
                permissions.add(Permission.VERSIONING);
            case 41: // Reader
                permissions.add(Permission.PREVIEW);
                permissions.add(Permission.READ);
            case 15: // NoAccess - default all cleared
                break;
            default:
                // An unknown id only logs a warning and leaves the role with no permissions.
                log.warn("Internal RoleRep error: new/unknown role: " + nameKey);
        }
    }

    // ============== Access check procedure ====================

    /**
     * This method provides the decision as to whether the role has
     * permission for the specified permission.
     *
     * @param permission the permission to be used for access check purposes
     * @return true for permission, false if permission is denied
     */
    public boolean hasPermission(
        Permission permission)
    {
        // This is a set lookup, so the result depends on Permission equality.
        return this.permissions.contains(permission);
    }

    /**
     * This method provides the permission check for the operation.
     *
     * @param permission the permission to be used for access check purposes
     * @throws ContentSecurityPermissionDeniedException if permission is denied
     */
    public void checkPermission(
        Permission permission)
            throws ContentSecurityException
    {
        // The exception carries the permission name as its replacement parameter. The role's
        // localized name appears only in the debug message.
        if (!hasPermission(permission))
        {
            throw new ContentSecurityPermissionDeniedException(
                "Role.checkPermission() failed for permission=" + permission +
                ", role=" + getName(), permission.toString());
        }
    }

    /**
     * This method encapsulates a set of logic used in the actual security
     * permission check.  It tests the type of the object and returns the
     * singleton that represents the security permission.
     *
     * @param item the object to be examined (null constitutes an error)
     */
    public static Permission getItemPermission(Folderable item)
    {
        Permission permission = null;
        if (item == null)
        {
            log.error("getItemPermission( null )");
        }
        else if (item instanceof Folder)
        {
            permission = Permission.FOLDERS;
            if (((Folder)item).isHidden() )
            {
                permission = Permission.HIDDEN_FOLDERS;
            }
        }
        else if (item instanceof Template)
        {
            permission = Permission.TEMPLATES;
        }
        else if (item instanceof ContentType)
        {
            permission = Permission.DEFINITIONS;
        }
        else if (item instanceof ContentItem)
        {
            permission = Permission.CONTENT;
        }
        else if (item instanceof SelectionList)
        {
            permission = Permission.ENUMERATIONS;
        }
        else if (item instanceof Account)
        {
            permission = Permission.ACCOUNTS;
        }
        return permission;
    }

    // ============== Basic access ==================

    public Set getPermissions()
    {
        // This returns the live internal set, which is shared by every user of this singleton
        // role.
        return permissions;
    }

    public int getId()
    {
        return this.id;
    }

    // ============== Overrides =====================

    public int hashCode()
    {
        // This is consistent with equals, since both use only the id.
        return this.getId();
    }

    public boolean equals(Object o)
    {
        try
        {
            // A non-Role or null argument raises a ClassCastException or NullPointerException,
            // which is caught so the result is false.
            return ((Role)o).id == this.id;
        }
        catch (RuntimeException x)
        {
            return false;
        }
    }

    public int compareTo(Object o)
    {
        // The sort is reversed: a role built later, and so less powerful, compares as smaller. For
        // example, READER (6) sorts before EDITOR (3).
        return ((Role)o).orderedIndex - this.orderedIndex;
    }

    // ============== GUI methods ===================

    /**
     * Returns the localized display name of the Role.
     *
     * @return Localized display name of the role.
     */
    public String getName()
    {
        // The resource key is "Role" plus the nameKey, for example "RoleEditor".
        return StringResource.get("Role" + this.nameKey);
    }

    /**
     * @param locale the locale to be used for rendering string name of role
     * @return Localized name of the role in specified locale
     */
    public String getName(Locale locale)
    {
        return StringResource.get("Role" + this.nameKey, locale);
    }

    /**
     * Returns the String formal role name.
     */
    public String toString()
    {
        return this.nameKey;
    }

    public static List getAll()
    {
        // This returns a copy, so callers cannot reorder or extend the static list.
        return new ArrayList(orderedRoles);
    }

    public static Role getRoleFromId( int id )
    {
        // An unknown id maps to NOACCESS rather than null.
        Role role = (Role)idRoles.get( new Integer(id) );
        // should never be null, but we'll be polite...
        return (role == null) ? NOACCESS : role;
    }

    /**
     * Returns the (formal) nameKey of the Role.
     *
     * @return nameKey of the role.
     */
    public String getNameKey()
    {
        return this.nameKey;
    }

    /**
     * Takes a (formal) nameKey identifier and returns the corresponding Role.
     *
     * @return Role with specified nameKey
     */
    public static Role getRole( String nameKey )
    {
        // An unknown or null nameKey maps to NOACCESS.
        Role role = (Role)nameKeyRoles.get( nameKey );
        // should never be null, but we'll be polite...
        return (role == null) ? NOACCESS : role;
    }

}
