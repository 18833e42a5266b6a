/*
 * Reads portal group data for a user or a group straight from the portal tables with plain SQL,
 * plus one JDO query over activity-right objects. Each public method wraps its work in a
 * Type.Operation and starts it with run(null), taking its inputs from captured final parameters
 * rather than from the run argument. The SQL methods open a connection from the persistence
 * manager factory, collect rows into a HashSet, commit, and close the connection in a finally
 * block. Results are sets of Integer group ids, except selectGroups, which returns DbPortalGroup
 * values.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbPortalGroup;
import com.lansadex.content.rdbms.RdbmsPortalGroups;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.PortalActivityRightDAO;
import com.lansadex.content.rdbms.dao.PortalGroupDAO;
import com.lansadex.content.util.portal.PT_CLASSIDS;
import com.lansadex.content.util.portal.PortalId;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalGroups extends Portal implements RdbmsPortalGroups  {
	public Object newValueObject() {
		return new DbPortalGroup();
	}

	public Object newObjectId(int id) {
		return new PortalGroupDAO.Id(id);
	}

	/**
	 * Returns the groups directly above portalId: for a user (classId PT_USER_ID) its group
	 * memberships, for anything else the parent groups of portalId taken as a group; ids of 0 or
	 * less are left out in both cases.
	 */
	public Set selectGroupIds(final PortalId portalId) 
			throws DataException {
		return (Set)new Type.Operation() {
			protected Object execute(final Object arg) throws Exception {
                if (log.isDebugEnabled()) {
                    log.debug("select group for account "+portalId.objectId);
                }
                Connection cn = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
                try {
                    StringBuffer sb = new StringBuffer();

                    // The class id picks the table: membership rows for users, group nesting rows
                    // for every other class id.
                    if (portalId.classId == PT_CLASSIDS.PT_USER_ID) {
                        sb.append("SELECT GROUPID ");
                        sb.append("FROM PTVGROUPMEMBERSHIP ");
                        sb.append("WHERE USERID = " + portalId.objectId + " AND GROUPID > 0");
                    } else {
                        sb.append("SELECT PARENTID ");
                        sb.append("FROM PTGROUPSINGROUPS ");
                        sb.append("WHERE CHILDID = " + portalId.objectId + " AND PARENTID > 0");
                    }

                    Statement stm = cn.createStatement();
                    ResultSet rs = stm.executeQuery(sb.toString());
                    Set portalGroupIds = new HashSet();
                    while(rs.next()) {
                        int portalGroupId = rs.getInt(1);
                        portalGroupIds.add(new Integer(portalGroupId));
                    }
                    rs.close();
                    cn.commit();
                    return portalGroupIds;
                } finally {
                    cn.close();
                }
			}
        }.run(null);
	}

    /**
     * Returns full group records for the user's memberships; unlike selectGroupIds it always
     * filters on USERID, whatever portalId.classId holds.
     */
    public Set selectGroups(final PortalId portalId) 
            throws DataException {
        return (Set)new Type.Operation() {
            protected Object execute(final Object arg) throws Exception {
                if (log.isDebugEnabled()) {
                    log.debug("select group for account "+portalId.objectId);
                }
                Connection cn = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
                try {
                    StringBuffer sb = new StringBuffer(300);

                    sb.append("SELECT g.GROUPID, m.UUID, ug.NAME, ug.DESCRIPTION ");
                    // Both joins are inner joins, so only groups that have a PTMIGRATION row with
                    // CLASSID 2 and a PTUSERGROUPS row are returned.
                    sb.append("FROM PTVGROUPMEMBERSHIP g JOIN PTMIGRATION m ON (g.GROUPID = m.OBJECTID AND m.CLASSID = 2) ");
                    sb.append("JOIN PTUSERGROUPS ug ON (g.GROUPID = ug.OBJECTID) ");
                    sb.append("WHERE g.GROUPID > 0 AND g.USERID = "+portalId.objectId);

                    Statement stm = cn.createStatement();
                    ResultSet rs = stm.executeQuery(sb.toString());
                    Set portalGroupIds = new HashSet();
                    while(rs.next()) {
                        DbPortalGroup pg = new DbPortalGroup();
                        pg.id = rs.getInt(1);
                        pg.uuid = rs.getString(2);
                        // Drops the first and last character of the stored UUID, so a 10-character
                        // value keeps its middle 8; a value shorter than 2 characters makes
                        // substring throw.
                        pg.uuid = pg.uuid.substring(1,pg.uuid.length()-1);
                        pg.name = rs.getString(3);
                        pg.description = rs.getString(4);
                        // Elements here are DbPortalGroup objects, not Integer ids.
                        portalGroupIds.add(pg);
                    }
                    rs.close();
                    cn.commit();
                    return portalGroupIds;
                } finally {
                    cn.close();
                }
            }
        }.run(null);
    }

	/**
	 * Delegates to selectGroupIds, so only one level of groups comes back, not the groups above
	 * those.
	 */
	public Set selectInheritedGroupIds(PortalId portalId) 
			throws DataException {
		return selectGroupIds(portalId);
	}

	/**
	 * Looks up the activity right whose uri equals the argument and returns the ids of its linked
	 * groups; at least one match is required, since iterator().next() throws
	 * NoSuchElementException on an empty result, and when several match only the first is used.
	 */
	public Set selectGroupsByActivityRight(final String uri)
					throws DataException {
		return (Set)new Type.Operation() {
			protected Object execute(final Object arg) throws Exception {
				Query q = pm.newQuery(PortalGroups.portalActivityRightDaoClass != null ? PortalGroups.portalActivityRightDaoClass : (PortalGroups.portalActivityRightDaoClass = PortalGroups.classForName("com.lansadex.content.rdbms.dao.PortalActivityRightDAO")));
				q.declareParameters("String uri");
				q.setFilter("this.uri == uri");
				Collection cgroup = (Collection)q.execute(uri);
				PortalActivityRightDAO activity = (PortalActivityRightDAO)cgroup.iterator().next();
				Set daoGroups = activity.getGroups();
				Set groups = new HashSet(daoGroups.size());
				Iterator iter = daoGroups.iterator();
				while (iter.hasNext()) {
					PortalGroupDAO groupDao = (PortalGroupDAO)iter.next();
					groups.add(new Integer(groupDao.getId()));
				}
				return groups;
			}
		}.run(null);

	}

	// trace functionality
	private static final Log log = LogFactory.getLog(PortalGroups.portalGroupsClass != null ? PortalGroups.portalGroupsClass : (PortalGroups.portalGroupsClass = PortalGroups.classForName("com.lansadex.content.rdbms.types.PortalGroups")));
	/**
	 * Lazily filled Class caches, set the first time the log initializer or the activity-right
	 * query needs them.
	 */
	static Class portalGroupsClass;
	static Class portalActivityRightDaoClass;

	static Class classForName(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
