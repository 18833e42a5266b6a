/*
 * Answers portal user questions about group membership and activity rights, with SQL run over a
 * connection from the persistence manager factory inside a Type.Operation. getPortalUserIdsByGroup
 * lists the members of one group, and isAdminPortalUser builds on it by checking membership of
 * group 1. hasActivityRight counts the links from the user's groups to an activity with the given
 * URI.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbPortalUser;
import com.lansadex.content.rdbms.RdbmsPortalUsers;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.PortalUserDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalUsers extends Portal implements RdbmsPortalUsers  {
	public Object newValueObject() {
		return new DbPortalUser();
	}

	public Object newObjectId(int id) {
		return new PortalUserDAO.Id(id);
	}

	/**
	 * Fetches the whole member list of group 1 and scans it for portalUserId, so each call runs
	 * one query.
	 */
	public boolean isAdminPortalUser(int portalUserId)
			throws DataException {
		// members of portal group 1 are administrators
		Set adminUserIdSet = getPortalUserIdsByGroup(1);
		for(Iterator i = adminUserIdSet.iterator();i.hasNext();) 
			if(((Integer)i.next()).intValue() == portalUserId) 
				return true;
		return false;
	}

	/**
	 * Returns the USERID of each membership row for portalGroupId as Integers; a group with no
	 * members gives an empty set.
	 */
	public Set getPortalUserIdsByGroup(final int portalGroupId) 
			throws DataException {
		return (Set)new Type.Operation() {
			protected Object execute(final Object arg) throws Exception {
				if (log.isDebugEnabled()) {
					log.debug("Getting portal users by group id "+portalGroupId);
					
				}
				Connection cn = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
				try {
					StringBuffer sb = new StringBuffer();
					
					sb.append("SELECT USERID ");
					sb.append("FROM PTVGROUPMEMBERSHIP ");
					sb.append("WHERE GROUPID = " + portalGroupId);
					Statement stm = cn.createStatement();
					ResultSet rs = stm.executeQuery(sb.toString());
					Set portalUserIds = new HashSet();
					while(rs.next()) {
						int portalUserId = rs.getInt(1);
						portalUserIds.add(new Integer(portalUserId));
					}
					if (log.isDebugEnabled()) {
						log.debug("Getting portal users for group "+portalGroupId+" "+portalUserIds);
					}
					rs.close();
					cn.commit();
					return portalUserIds;
				} finally {
					cn.close();
				}
			}
		}.run(null);
	}

	/**
	 * True when at least one of the user's groups with an id above 0 is granted the activity whose
	 * URI equals uri.
	 */
	public boolean hasActivityRight(final String uri, final int userId)
			throws DataException {

		if (log.isDebugEnabled()) {
			log.debug("check if user "+userId+" has activity right ="+uri);
		}
		

		return (Boolean)new Type.Operation() {
			protected Object execute(final Object arg) throws Exception {
				
				Connection cn = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
				try {
					StringBuffer sb = new StringBuffer(300);
					
					sb.append("SELECT COUNT(*) ");
					sb.append("FROM PTVGROUPMEMBERSHIP gm ");
					sb.append("JOIN PTACTIVITYSECURITY s ON (gm.GROUPID = s.GROUPID) ");
					sb.append("JOIN PTACTIVITIES a ON (s.ACTIVITYID = a.OBJECTID AND a.URI = ?) ");
					// uri is bound through the ? placeholder by setString(1, ...), while userId is
					// appended to the SQL text as an int.
					sb.append("WHERE gm.USERID = ").append(userId).append(" AND gm.GROUPID > 0");
					
					PreparedStatement stm = cn.prepareStatement(sb.toString());
					stm.setString(1, uri);
					ResultSet rs = stm.executeQuery();
					// COUNT(*) always yields exactly one row, so next() is called without checking
					// its result.
					rs.next();
					int cnt = rs.getInt(1);
					rs.close();
					cn.commit();
					// The Boolean is unboxed to boolean when the method returns it.
					return cnt>0 ? Boolean.TRUE : Boolean.FALSE;
				} finally {
					cn.close();
				}
			}
		}.run(null);
	}

	/**
	 * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError so the
	 * lookup can sit inside the log field initializer.
	 */
	static Class classForName(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}

	// trace functionality
	private static final Log log = LogFactory.getLog(PortalUsers.portalUsersClass != null ? PortalUsers.portalUsersClass : (PortalUsers.portalUsersClass = PortalUsers.classForName("com.lansadex.content.rdbms.types.PortalUsers")));
	static Class portalUsersClass;
}
