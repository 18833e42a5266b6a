/*
 * Records which role holds each Portal access level (15 admin, 7 edit, 3 select, 1 read) for one
 * portal object named by its PortalId. setRole stores the role's integer id under the level, and
 * getRole turns it back into a Role singleton through Role.getRoleFromId, giving NOACCESS for an
 * empty slot. The static getName resolves a display name through the site's PortalToolbox by class
 * id. The map is copied on get, set and clone, so it is never handed out.
 */
package com.lansadex.content.security;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.util.portal.PortalId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps InfoService roles to Portal access levels for a single
 * folder/gadget record.
 *
 * <p>Object holds a PortalId and a mapping from Portal access levels
 * to roles.
 */
public class PortalAccessRoleMap implements Cloneable, Serializable
{
    PortalId id;
    /**
     * Keys are Integer access levels and values are Integer role ids, not Role objects; getRole
     * casts both ways, so any other entry types fail with a ClassCastException.
     */
    Map roleMap;

    static final long serialVersionUID = -9003107069500844129L;

    public PortalAccessRoleMap(PortalId id)
    {
        this.id = id;
        this.roleMap = new HashMap();
    }

    public PortalId getId()
    {
        return id;
    }

    public static String getName(Site site, PortalId id) throws DataException
    {
        String ret = "";
        PortalToolbox tb = site.getPortalToolbox();
        try
        {
            // Class ids 43 and 61 use the same gadget lookup; an unknown class id returns a marker
            // text holding the id instead of throwing.
            switch( id.classId )
            {
                case 20:
                    ret = tb.getAdminFolderNameById(id.objectId);
                    break;
                case 512:
                    ret = tb.getCommunityNameById(id.objectId);
                    break;
                case 43:
                case 61:
                    ret = tb.getGadgetNameByGadgetId(id.objectId);
                    break;
                default:
                    ret = "UNSUPPORTED CLASSID: " + id.classId;
            }
        }
        catch (DataNotFoundException e)
        {
            // Fall back to a "new object" name from StringResource,
            // chosen by class id.
            String resKey = "Error";
            // Only a DataNotFoundException reaches here; a class id with no case keeps the "Error"
            // key, so unknown classes still get a resource string.
            switch( id.classId )
            {
            case 20:
                resKey = "FolderNew";
                break;
            case 512:
                resKey = "CommunityNew";
                break;
            case 61:
                resKey = "PortletTemplateNew";
                break;
            case 43:
                resKey = "PortletNew";
                break;

            }
            ret = StringResource.get(resKey);
        }
        return ret;
    }


    public String getName(Site site) throws DataException
    {
        return getName(site, id);
    }


    public Role getAdmin()
    {
        return getRole( 15 );
    }

    public Role getEdit()
    {
        return getRole( 7 );
    }

    public Role getSelect()
    {
        return getRole( 3 );
    }

    public Role getRead()
    {
        return getRole( 1 );
    }

    public void setAdmin(Role role)
    {
        setRole( 15, role );
    }

    public void setEdit(Role role)
    {
        setRole( 7, role );
    }

    public void setSelect(Role role)
    {
        setRole( 3, role );
    }

    public void setRead(Role role)
    {
        setRole( 1, role );
    }


    public Role getRole(int accessLevel)
    {
        return getRole( new Integer(accessLevel) );
    }

    /**
     * Return Role corresponding to the specified accessLevel.
     * If role was not previously set, returns Role.NOACCESS.
     */
    public Role getRole(Integer accessLevel)
    {
        // An access level never set, for example getRead() on a new map, yields NOACCESS rather
        // than null.
        Role role = Role.NOACCESS;
        Integer roleId = (Integer)
                            roleMap.get(accessLevel);
        if (roleId != null)
        {
            role = Role.getRoleFromId( roleId.intValue() );
        }
        return role;
    }


    public void setRole(int accessLevel, int roleId)
    {
        // An unknown roleId becomes NOACCESS, so setRole(1, 99) stores id 15 under level 1.
        setRole( new Integer(accessLevel), Role.getRoleFromId(roleId)  );
    }

    public void setRole(int accessLevel, Role role)
    {
        setRole( new Integer(accessLevel), role );
    }

    public void setRole(Integer accessLevel, Role role)
    {
        // role must not be null, since its id is read here.
        roleMap.put( accessLevel, new Integer(role.getId()) );
    }

    public Map getAccessRoleMap()
    {
        return new HashMap(roleMap);
    }

    public void setAccessRoleMap(Map accessRoleMap)
    {
        // The caller's map is copied, so later changes to it do not reach this object.
        this.roleMap = new HashMap(accessRoleMap);
    }

    public Object clone()
    {
        // Builds a fresh object instead of calling super.clone(); the copy shares the same
        // PortalId but gets its own map.
        PortalAccessRoleMap copy = new PortalAccessRoleMap(this.id);
        copy.setAccessRoleMap(this.roleMap);
        return copy;
    }

}
