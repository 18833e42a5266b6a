/*
 * Stores and reads per-content access data through JDO DAOs: a general ACL held by SecurityDAO and
 * a per-portal security map held by PortalSecurityDAO, both keyed by content id. Each public
 * method runs its work in an anonymous Operation with a null argument, using that operation's
 * persistence manager pm. The setters write only when a DirectoryContentDAO with the id exists,
 * and they create the DAO on the first write. The getters return an empty map when no DAO exists.
 * Callers key portal maps by PortalId and storage keys them by PortalDAO.Id, so each direction
 * rebuilds the keys.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.RdbmsSecurities;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.PortalDAO;
import com.lansadex.content.rdbms.dao.PortalSecurityDAO;
import com.lansadex.content.rdbms.dao.SecurityDAO;
import com.lansadex.content.util.portal.PortalId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOObjectNotFoundException;

/**
 * Type implementations for <code>Securities</code>.
 */
public final class Securities extends Content implements RdbmsSecurities {

	public Securities() {
	}

	public void insert(Object object) throws DataException {
		// Generic insert, update, delete and select by id are rejected here; access data is
		// written through setACL and setPortalSecurityMap instead.
		throw new UnsupportedOperationException();
	}

	public void update(Object object) throws DataException {
		throw new UnsupportedOperationException();
	}

	public void delete(int id) throws DataException {
		throw new UnsupportedOperationException();
	}

	public Object select(int id) throws DataException {
		throw new UnsupportedOperationException();
	}

	public void setACL(final int contentId, final Map acl) throws DataException {
		new Operation() {
			protected Object execute(Object argument) throws Exception {
				SecurityDAO dao = null;
				
				// Do not add security to non-existent content
				try {
					// This is an existence check only: a JDOObjectNotFoundException means there is
					// no content with this id, and the ACL is dropped rather than stored without
					// its content.
					pm.getObjectById(new DirectoryContentDAO.Id(contentId), false);
				}
				catch (JDOObjectNotFoundException e) {
					return null;
				}
				
				// Get an existing or create a new SecurityDAO
				try {
					// An existing SecurityDAO is loaded before its ACL is replaced; when none
					// exists, a new one is made persistent first, so setACL acts on a persistent
					// instance on either path.
					dao = SecurityDAO.get(pm, contentId);
					dao.load();
				}
				catch (JDOObjectNotFoundException e) {
					dao = new SecurityDAO(contentId);
					dao.persist(pm);
				}
				
				dao.setACL(acl);
				return null;
			}
		}.run(null);
	}

	public Map getACL(final int contentId) throws DataException {
		return (Map) new Type.Operation() {
			protected Object execute(Object argument) throws Exception {
				SecurityDAO dao = null;
				try {
					// Unlike setACL, this does no load before reading; a missing SecurityDAO reads
					// as a new empty HashMap.
					dao = SecurityDAO.get(pm, contentId);
				}
				catch (JDOObjectNotFoundException e) {
					return new HashMap();
				}
				return dao.getACL();
			}
		}.run(null);
	}
	
	public Map getPortalSecurityMap(final int contentId) throws DataException {
		Map res =  (Map) new Type.Operation() {
			protected Object execute(Object argument) throws Exception {
				PortalSecurityDAO dao = null;
				try {
					dao = PortalSecurityDAO.get(pm, contentId);
				}
				catch (JDOObjectNotFoundException e) {
					return new HashMap();
				}
				// Convert the PortalDAO.Id keys into PortalId objects
				Map map = dao.getACL();
				Map newMap = new HashMap();
				Iterator it = map.keySet().iterator();
				while(it.hasNext()) {
					// Each stored key must be a PortalDAO.Id; its classId and id become the two
					// parts of the PortalId, and the value is put under the new key as the same
					// reference. Example: key (classId 4, id 12) becomes PortalId(4, 12).
					PortalDAO.Id portalDAOId = (PortalDAO.Id)it.next();
					PortalId portalId = new PortalId(portalDAOId.classId, portalDAOId.id );
					newMap.put(portalId, map.get(portalDAOId));
				}
				return newMap;
			}
		}.run(null);
		
		return res;
	}
	
	public void setPortalSecurityMap(final int contentId, final Map portalSecurityMap) throws DataException {
		new Operation() {
			protected Object execute(Object argument) throws Exception {
				PortalSecurityDAO dao = null;
				
				// Do not add security to non-existent content
				try {
					pm.getObjectById(new DirectoryContentDAO.Id(contentId), false);
				}
				catch (JDOObjectNotFoundException e) {
					return null;
				}
				
				// Get an existing or create a new PortalSecurityDAO
				try {
					dao = PortalSecurityDAO.get(pm, contentId);
					dao.load();
				}
				catch (JDOObjectNotFoundException e) {
					dao = new PortalSecurityDAO(contentId);
					dao.persist(pm);
				}
				
				// Convert the PortalId keys of portalSecurityMap into PortalDAO.Id objects
				Map newMap = new HashMap();
				// portalSecurityMap must be non-null and hold only PortalId keys, or the iteration
				// or cast fails; the rebuilt map, not the caller's map, is what reaches setACL.
				Iterator it = portalSecurityMap.keySet().iterator();
				while(it.hasNext()) {
					PortalId portalId = (PortalId)it.next();
					PortalDAO.Id portalDaoId = new PortalDAO.Id(portalId.classId, portalId.objectId );
					newMap.put(portalDaoId, portalSecurityMap.get(portalId));
				}
				dao.setACL(newMap);
				return null;
			}
		}.run(null);
	}
	

}
