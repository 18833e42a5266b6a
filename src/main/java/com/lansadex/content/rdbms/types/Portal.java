/*
 * Reads portal metadata from relational tables, and sets one server configuration flag. Each
 * public method wraps its work in an anonymous Type.Operation (a PortalOperation for the flag) and
 * starts it with run(null). Inside, it either runs a JDO query through pm or takes a JDBC
 * connection from pm's factory, runs SQL, commits and closes the connection in a finally block.
 * Misses raise DataNotFoundException. Access lists come back as sets of DbPortalAccessListEntry in
 * which group rows carry class id 2 and user rows class id 1.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbPortalAccessListEntry;
import com.lansadex.content.rdbms.DbPortalPropertyEntry;
import com.lansadex.content.rdbms.RdbmsPortal;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.PortalDAO;
import com.lansadex.content.rdbms.dao.PortalGroupDAO;
import com.lansadex.content.rdbms.dao.PortalUserDAO;
import com.lansadex.content.rdbms.impl.PortalOperation;
import com.lansadex.content.rdbms.impl.PortalPersistence;
import com.lansadex.content.rdbms.impl.RdbmsPersistence;
import com.lansadex.content.rdbms.schema.Fields;
import com.lansadex.content.util.portal.PT_CLASSIDS;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.content.util.portal.PortalUUID;
import com.lansadex.util.string.StringUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Portal extends Type implements RdbmsPortal {

	private static final Log log = LogFactory.getLog(Portal.class);

	public RdbmsPersistence.Source getPersistenceSource() {
		return PortalPersistence.SOURCE;
	}

	/**
	 * Returns the subset of ids that exist as OBJECTID in PTGADGETS, as Integers. An empty input
	 * is returned unchanged without touching the database, which also avoids building an empty "IN
	 * ()" list.
	 */
	public Set selectValidPortletIds(Set ids) throws DataException {
		if (ids.isEmpty())
			return ids;

		return (Set) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {
				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				try {
					Statement statement = conn.createStatement();

					StringBuffer sql = new StringBuffer(256);
					sql.append("SELECT OBJECTID ");
					sql.append("FROM PTGADGETS ");
					sql.append("WHERE OBJECTID IN (");
					// Each element is written with its string form, so ids {3, 7} yield "WHERE
					// OBJECTID IN (3, 7)". Order follows the set's iterator.
					for (Iterator iter = ids.iterator(); iter.hasNext();) {
						sql.append(iter.next());
						if (iter.hasNext())
							sql.append(", ");
					}
					sql.append(")");

					ResultSet rs = statement.executeQuery(sql.toString());

					Set validIds = new HashSet();
					while (rs.next()) {
						int id = rs.getInt(1);
						validIds.add(new Integer(id));
					}
					rs.close();
					// The commit ends the read transaction before the finally block closes the
					// connection.
					conn.commit();
					return validIds;
				} finally {
					conn.close();
				}
			}
		}.run(null);
	}

	/**
	 * True when at least one PTGADGETS row has the given OBJECTID.
	 */
	public boolean isValidPortletId(int portletId) throws DataException {
		return ((Boolean) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {
				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				try {
					Statement statement = conn.createStatement();

					StringBuffer sql = new StringBuffer(128);
					sql.append("SELECT OBJECTID ");
					sql.append("FROM PTGADGETS ");
					sql.append("WHERE OBJECTID = " + portletId);

					ResultSet rs = statement.executeQuery(sql.toString());

					// Only the presence of a first row matters; its value is never read.
					boolean res = rs.next();

					rs.close();
					conn.commit();
					return res;
				} finally {
					conn.close();
				}
			}
		}.run(null));
	}

	/**
	 * Resolves a portal UUID to a PortalId built from the matching PortalDAO's class id and object
	 * id. Only PortalDAO is searched, whatever kind of object the UUID belongs to.
	 */
	public PortalId selectPortalId(String uuid) throws DataException {
		// The UUID is passed through PortalUUID.toString before matching, and that result is what
		// appears in the not-found message.
		final String portalUuid = PortalUUID.toString(uuid);
		return (PortalId) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {
				Query q = pm.newQuery(PortalDAO.class);
				q.declareParameters("String portalUuid");
				q.setFilter("uuid == portalUuid");
				Collection coll = (Collection) q.execute(portalUuid);

				if (coll.isEmpty()) {
					throw new DataNotFoundException("DataPortalUUIDNotFound",
							new String[] { portalUuid });
				}
				// When several rows match, the first one the query returns is used.
				PortalDAO dao = (PortalDAO) coll.iterator().next();
				PortalId pid = PortalId.createPortalId(dao.getClassId(),
						dao.getId());
				return pid;
			}
		}.run(null);
	}

	/**
	 * Reverse of selectPortalId: the class id picks which DAO type to search, user, user group or
	 * anything else as PortalDAO, and both object id and class id must match.
	 */
	public String selectPortalUUID(final PortalId id) throws DataException {
		return (String) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {
				Query q = null;
				if (id.classId == PT_CLASSIDS.PT_USER_ID) {
					q = pm.newQuery(PortalUserDAO.class);
				} else if (id.classId == PT_CLASSIDS.PT_USERGROUP_ID) {
					q = pm.newQuery(PortalGroupDAO.class);
				} else {
					q = pm.newQuery(PortalDAO.class);
				}
				q.declareParameters("int objectId, int classId");
				q.setFilter("this.id == objectId && this.classId == classId");
				Collection coll = (Collection) q.execute(new Integer(
						id.objectId), new Integer(id.classId));
				String uuid = null;
				// Reads the UUID of the first result only and then leaves the loop. The cast must
				// use the same class-id branch as the query above.
				for (Iterator it = coll.iterator(); it.hasNext();) {
					Object dao = it.next();
					if (id.classId == PT_CLASSIDS.PT_USER_ID) {
						uuid = ((PortalUserDAO) dao).getUUID();
					} else if (id.classId == PT_CLASSIDS.PT_USERGROUP_ID) {
						uuid = ((PortalGroupDAO) dao).getUUID();
					} else {
						uuid = ((PortalDAO) dao).getUUID();
					}
					break;
				}
				// No match, or a match whose UUID is null, both end in a not-found error carrying
				// class id then object id.
				if (uuid == null) {
					throw new DataNotFoundException("DataPortalIdNotFound",
							new String[] { String.valueOf(id.classId),
									String.valueOf(id.objectId) });
				}
				return uuid;
			}
		}.run(null);
	}

	/**
	 * Collects the ids of communities linked to a gadget through five unioned paths. These are
	 * page-template gadgets on pages in the community folder, page gadgets on such pages, page
	 * gadgets used as community header or footer, the gadget itself as header or footer, and
	 * community templates whose header or footer is the gadget. Every branch also requires a
	 * PTCommSecurity group that PTVGroupMembership links to user id 1.
	 */
	public Set selectCommunitiesForGadgetId(final int gadgetId)
			throws DataException {
		return (Set) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {
				Set communityIds = new HashSet();
				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				try {

					PreparedStatement prepared = conn
							.prepareStatement("select distinct cm.objectid, cm.name from PTPageTempGadgets ptg, PTPages p, PTCommunities cm, PTCommSecurity cs, PTVGroupMembership gm where ptg.gadgetid=? and ptg.pagetempid=p.pagetemplateid and p.FolderID=cm.FolderID and cm.ObjectId = cs.ObjectId and cs.groupid = gm.groupid and gm.userid=1 union select distinct cm.objectid, cm.name from PTPageGadgets pg, PTPages p, PTCommunities cm, PTCommSecurity cs, PTVGroupMembership gm where pg.gadgetid = ? and pg.pageid=p.ObjectId and p.FolderId=cm.FolderId and cm.objectid = cs.ObjectId and cs.GroupId=gm.GroupID and gm.userid=1 union select distinct cm.objectid, cm.name from PTPageGadgets pg, PTCommunities cm, PTCommSecurity cs, PTVGroupMembership gm where pg.gadgetid = ? and ((cm.headerid = pg.gadgetid) OR (cm.footerid = pg.gadgetid))and cs.groupid = gm.groupid and cm.objectid=cs.objectid and gm.userid=1 union select distinct cm.objectid, cm.name from ptgadgets cg, ptcommunities cm, ptcommsecurity cs, ptvgroupmembership gm where cg.objectid = ? and ((cm.headerid = cg.objectid) OR (cm.footerid = cg.objectid)) and cs.groupid = gm.groupid and cm.objectid=cs.objectid and gm.userid=1 union select distinct cm.objectid, cm.name from ptcommtemplates ptg, ptcommunities cm, ptcommsecurity cs, ptvgroupmembership gm where cm.commtempid = ptg.objectid and ((ptg.headerid = ?) OR (ptg.footerid = ?))\tand cs.groupid = gm.groupid and cm.objectid=cs.objectid and gm.userid=1");
					// All six placeholders take the same gadget id; the last branch uses two, one
					// for the template header and one for the footer.
					prepared.setInt(1, Fields.prepareInteger(gadgetId));
					prepared.setInt(2, Fields.prepareInteger(gadgetId));
					prepared.setInt(3, Fields.prepareInteger(gadgetId));
					prepared.setInt(4, Fields.prepareInteger(gadgetId));
					prepared.setInt(5, Fields.prepareInteger(gadgetId));
					prepared.setInt(6, Fields.prepareInteger(gadgetId));

					ResultSet rs = prepared.executeQuery();
					while (rs.next()) {
						// Only the community id column is read; the selected name is ignored.
						communityIds.add(new Integer(rs.getInt(1)));
					}
					rs.close();
					conn.commit();
					return communityIds;
				} finally {
					conn.close();
				}
			}
		}.run(null);

	}

	/**
	 * Builds the gadget's access list from PTGADGETSECURITY. Group entries are joined to
	 * PTUSERGROUPS directly. User entries are matched where the negated GROUPID equals a PTUSERS
	 * OBJECTID, so a security row with GROUPID -5 refers to user 5.
	 */
	public Set selectGadgetACLByGadgetId(final int gadgetId)
			throws DataException {
		return (Set) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {
				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				Set gadgetACL = new HashSet();
				try {
					PreparedStatement prepared = conn
							.prepareStatement("SELECT DISTINCT (Z.OBJECTID), 2 AS CLASSID, B.ACCESSLEVEL, Z.NAME FROM PTUSERGROUPS Z, PTGADGETSECURITY B WHERE Z.OBJECTID = B.GROUPID AND B.OBJECTID = ? UNION ALL SELECT DISTINCT (A.OBJECTID), 1 AS CLASSID, B.ACCESSLEVEL, A.NAME FROM PTUSERS A, PTGADGETSECURITY B WHERE - B.GROUPID = A.OBJECTID AND B.OBJECTID = ? ");
					// Both halves of the UNION ALL filter on the same gadget id.
					prepared.setInt(1, Fields.prepareInteger(gadgetId));
					prepared.setInt(2, Fields.prepareInteger(gadgetId));

					ResultSet rs = prepared.executeQuery();

					while (rs.next()) {
						// Each entry takes object id, class id and access level; the name column
						// is selected but not used.
						DbPortalAccessListEntry accessListEntry = new DbPortalAccessListEntry(
								rs.getInt(1), rs.getInt(2), rs.getInt(3));
						gadgetACL.add(accessListEntry);
					}
					rs.close();
					conn.commit();
					return gadgetACL;
				} finally {
					conn.close();
				}
			}
		}.run(null);

	}

	/**
	 * Same access-list query as selectGadgetACLByGadgetId, but the table comes from the object's
	 * class id. 20 uses PTADMINFOLDERSECURITY keyed by FOLDERID, 43 and 61 use PTGADGETSECURITY,
	 * and 512 uses PTCOMMSECURITY. Any other class id throws ContentRuntimeException before a
	 * connection is opened.
	 */
	public Set selectPortalObjectACL(final PortalId id) throws DataException {

		final String securityTableName;
		final boolean isFolders;
		switch (id.classId) {
		case 20:
			securityTableName = "PTADMINFOLDERSECURITY";
			isFolders = true;
			break;
		case 43:
		case 61:
			securityTableName = "PTGADGETSECURITY";
			isFolders = false;
			break;
		case 512:
			securityTableName = "PTCOMMSECURITY";
			isFolders = false;
			break;
		default:
			throw new ContentRuntimeException(
					"selectPortalObjectACL: Unsupported classid - "
							+ id.classId);
		}

		return (Set) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {
				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				Set objectAcl = new HashSet();
				try {
					PreparedStatement prepared = null;
					// Folder security rows are keyed by FOLDERID only, so this branch binds just
					// the object id twice.
					if (isFolders) {
						prepared = conn.prepareStatement(""
								+ "SELECT DISTINCT (Z.OBJECTID), 2 AS CLASSID, B.ACCESSLEVEL, Z.NAME "
								+ "FROM PTUSERGROUPS Z, "
								+ securityTableName
								+ " B "
								+ "WHERE Z.OBJECTID = B.GROUPID AND B.FOLDERID = ?"
								+ " " + "UNION ALL "
								+ "SELECT DISTINCT (A.OBJECTID), 1 AS CLASSID, B.ACCESSLEVEL, A.NAME "
								+ "FROM PTUSERS A, " + securityTableName + " B "
								+ "WHERE - B.GROUPID = A.OBJECTID AND B.FOLDERID = ?"
								+ " ");

						prepared.setInt(1, Fields.prepareInteger(id.objectId));
						prepared.setInt(2, Fields.prepareInteger(id.objectId));

					} else {
						// Gadget and community security rows also carry CLASSID, so both halves
						// filter on object id and class id.
						prepared = conn.prepareStatement(""
								+ "SELECT DISTINCT (Z.OBJECTID), 2 AS CLASSID, B.ACCESSLEVEL, Z.NAME "
								+ "FROM PTUSERGROUPS Z, "
								+ securityTableName
								+ " B "
								+ "WHERE Z.OBJECTID = B.GROUPID AND B.OBJECTID = ? AND B.CLASSID = ?"
								+ " " + "UNION ALL "
								+ "SELECT DISTINCT (A.OBJECTID), 1 AS CLASSID, B.ACCESSLEVEL, A.NAME "
								+ "FROM PTUSERS A, " + securityTableName + " B "
								+ "WHERE - B.GROUPID = A.OBJECTID AND B.OBJECTID = ? AND B.CLASSID = ?"
								+ " ");

						// Parameter order is object id, class id, object id, class id, matching
						// the placeholders of the two halves.
						prepared.setInt(1, Fields.prepareInteger(id.objectId));
						prepared.setInt(2, Fields.prepareInteger(id.classId));
						prepared.setInt(3, Fields.prepareInteger(id.objectId));
						prepared.setInt(4, Fields.prepareInteger(id.classId));
					}

					ResultSet rs = prepared.executeQuery();

					while (rs.next()) {
						DbPortalAccessListEntry accessListEntry = new DbPortalAccessListEntry(
								rs.getInt(1), rs.getInt(2), rs.getInt(3));
						objectAcl.add(accessListEntry);
					}
					rs.close();
					conn.commit();
					return objectAcl;
				} finally {
					conn.close();
				}
			}
		}.run(null);
	}

	/**
	 * Returns the NAME of the PTGADGETS row with this id, or throws DataNotFoundException with the
	 * id when none exists.
	 */
	public String selectGadgetNameById(final int gadgetId) throws DataException {
		return (String) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {

				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				try {
					ResultSet resultSet = conn.createStatement().executeQuery(
							"SELECT NAME FROM PTGADGETS WHERE OBJECTID = "
									+ gadgetId);
					if (resultSet.next()) {
						String gadgetName = resultSet.getString(1);
						// The check skips building the message string when debug logging is off.
						if (log.isDebugEnabled()) {
							log.debug("gadgetName = " + gadgetName
									+ " for gadgetId = " + gadgetId);
						}
						resultSet.close();
						conn.commit();
						return gadgetName;
					} else {
						throw new DataNotFoundException("DataPortalIdNotFound",
								new String[] { String.valueOf(gadgetId) });
					}
				} finally {
					conn.close();
				}
			}
		}.run(null);
	}

	/**
	 * Looks up a community's name in PTCOMMUNITIES by object id and throws DataNotFoundException
	 * when there is no row.
	 */
	public String selectCommunityNameById(final int id) throws DataException {
		return (String) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {

				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				try {
					Statement statement = conn.createStatement();

					StringBuffer sql = new StringBuffer();
					sql.append("SELECT NAME ");
					sql.append("FROM PTCOMMUNITIES ");
					sql.append("WHERE (OBJECTID = " + id + ")");

					ResultSet resultSet = statement.executeQuery(sql.toString());

					if (resultSet.next()) {
						String communityName = resultSet.getString("NAME");
						resultSet.close();
						conn.commit();
						return communityName;
					} else {
						throw new DataNotFoundException("DataPortalIdNotFound",
								new String[] { String.valueOf(id) });
					}
				} finally {
					conn.close();
				}
			}
		}.run(null);
	}

	/**
	 * Lists property definitions with names localized to lang. A LEFT JOIN pulls PTLOCALIZATIONS
	 * rows of class id 36 for that language. The WHERE keeps properties that have no localization
	 * row or whose row is not deleted. Optional filters keep only card properties, or only the
	 * given value types.
	 */
	public Set selectPortalProperties(final boolean onlyCardProps,
			final String lang, final Set types) throws DataException {

		return (Set) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {

				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				Set portalProperties = new HashSet();
				try {
					StringBuffer sql = new StringBuffer();
					// A null lang is bound as an empty string. The language is the only
					// placeholder in the statement; the other filters are written in as literals.
					String langParam = (lang != null) ? lang : "";
					sql.append("SELECT P.OBJECTID, P.VALUETYPE, P.NAME, P.LANG, L.LANG, L.LOCALSTRING ");
					sql.append("FROM PTPROPERTIES P LEFT JOIN PTLOCALIZATIONS L ");
					sql
							.append("ON (P.OBJECTID = L.ITEMID) AND (L.LANG = ?) AND (L.CLASSID = 36) ");
					sql.append("WHERE ((L.DELETED = 0) OR (L.DELETED IS NULL))");
					if (onlyCardProps) {
						sql.append("AND (P.CARDPROP = 1)");
					}
					// Type ids are cast to Integer and OR-ed inline, so types {1, 4} append "AND
					// ((P.VALUETYPE = 1) OR (P.VALUETYPE = 4))". A null or empty set adds no type
					// filter.
					if (types != null && !(types.isEmpty())) {
						Iterator typesItr = types.iterator();
						sql.append("AND (");
						while (typesItr.hasNext()) {
							Integer type = (Integer) typesItr.next();
							sql.append("(P.VALUETYPE = " + type + ")");
							if (typesItr.hasNext())
								sql.append(" OR ");
						}
						sql.append(")");
					}
					PreparedStatement statement = conn.prepareStatement(sql.toString());
					statement.setString(1, langParam);
					ResultSet resultSet = statement.executeQuery();

					while (resultSet.next()) {
						String langVal = resultSet.getString(5);
						String nameVal = resultSet.getString(6);
						// the name and lang of the property is used as a
						// default if there is no
						// localized value for the current lang
						if (langVal == null || langVal.length() == 0) {
							langVal = resultSet.getString(4);
							nameVal = resultSet.getString(3);
						}
						// Entries carry object id, value type, then the chosen name and language.
						DbPortalPropertyEntry portalPropertyEntry = new DbPortalPropertyEntry(
								resultSet.getInt(1), resultSet.getInt(2),
								nameVal, langVal);
						portalProperties.add(portalPropertyEntry);
					}
					resultSet.close();
					conn.commit();
					return portalProperties;
				} finally {
					conn.close();
				}
			}
		}.run(null);
	}

	/**
	 * Rebuilds an object's property bag by joining PROPERTIES1 then PROPERTIES2 of every
	 * PTOBJECTPROPERTIES row in PAGENUMBER order, skipping null columns. With no rows it returns
	 * an empty string rather than throwing.
	 */
	public String selectPortalObjectProperties(final int objectId,
			final int classId) throws DataException {

		return (String) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {

				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				StringBuffer ptPropertyBag = new StringBuffer();

				try {
					Statement statement = conn.createStatement();

					StringBuffer sql = new StringBuffer();
					sql
							.append("SELECT PROPERTIES1, PROPERTIES2 FROM PTOBJECTPROPERTIES WHERE ");
					sql.append("(CLASSID = " + classId + ") AND (OBJECTID = "
							+ objectId + ") ");
					sql.append("ORDER BY PAGENUMBER");

					ResultSet resultSet = statement.executeQuery(sql.toString());

					boolean isFirstLine = true;
					while (resultSet.next()) {
						String properties1 = resultSet.getString(1);
						String properties2 = resultSet.getString(2);
						if (properties1 != null)
							ptPropertyBag.append(properties1);
						if (properties2 != null)
							ptPropertyBag.append(properties2);
						// After the first row is appended, the declaration encoding="ucs-2" is
						// replaced by encoding="utf-8". Later rows are appended without this step,
						// so the replacement only applies to text from the first row.
						if (isFirstLine) {
							String ptPropertyBagStr = ptPropertyBag.toString();
							ptPropertyBag = new StringBuffer(StringUtilities
									.replace(ptPropertyBagStr,
											"encoding=\"ucs-2\"",
											"encoding=\"utf-8\""));
							isFirstLine = false;
						}
					}
					resultSet.close();
					conn.commit();
					return ptPropertyBag.toString();
				} finally {
					conn.close();
				}
			}
		}.run(null);
	}

	/**
	 * Returns the NAME of the PTADMINFOLDERS row whose FOLDERID matches, or throws
	 * DataNotFoundException with the id.
	 */
	public String selectAdminFolderNameById(final int id) throws DataException {
		return (String) new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {

				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				try {
					Statement statement = conn.createStatement();

					StringBuffer sql = new StringBuffer();
					sql.append("SELECT NAME ");
					sql.append("FROM PTADMINFOLDERS ");
					sql.append("WHERE (FOLDERID = " + id + ")");

					ResultSet resultSet = statement.executeQuery(sql.toString());

					if (resultSet.next()) {
						String folderName = resultSet.getString("NAME");
						resultSet.close();
						conn.commit();
						return folderName;
					} else {
						throw new DataNotFoundException("DataPortalIdNotFound",
								new String[] { String.valueOf(id) });
					}
				} finally {
					conn.close();
				}
			}
		}.run(null);
	}

	/**
	 * Returns the VALUE of the PTSERVERCONFIG row with this SETTINGID. The operation is built
	 * first and run afterwards, which behaves the same as the inline form used elsewhere.
	 */
	public String selectPortalServerConfigValueById(final int id)
			throws DataException {
		Type.Operation operation = new Type.Operation() {
			protected Object execute(Object arguments) throws Exception {
				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				try {
					Statement statement = conn.createStatement();

					StringBuffer sql = new StringBuffer();
					sql.append("Select VALUE ");
					sql.append("From PTSERVERCONFIG ");
					sql.append("WHERE SETTINGID = ");
					sql.append(id);

					ResultSet resultSet = statement.executeQuery(sql
							.toString());

					String value = null;
					// A missing row throws DataNotFoundException; a present row whose VALUE is
					// null returns null.
					if (!resultSet.next()) {
						throw new DataNotFoundException(
								"No rows returned from query.");
					}
					value = resultSet.getString("VALUE");
					resultSet.close();
					conn.commit();
					return value;
				} finally {
					conn.close();
				}
			}
		};
		return (String) operation.run(null);
	}

	/**
	 * Sets VALUE to 1 on the PTSERVERCONFIG row named by the encoded setting name. Runs as a
	 * PortalOperation rather than a Type.Operation.
	 */
	public void setServerConfigInstalled() throws DataException {
		new PortalOperation() {
			protected Object execute(Object arguments) throws Exception {
				Connection conn = DAOHelper
						.getConnection(pm.getPersistenceManagerFactory());
				// Failures of the update or commit are logged and swallowed, so the caller is not
				// told about them. An exception from getConnection happens before this try and is
				// not caught here.
				try {
					Statement statement = conn.createStatement();
					statement.executeUpdate("UPDATE PTSERVERCONFIG "
							+ "SET VALUE = 1 "
							+ "WHERE NAME = "
							+ Fields.encodeName("lansadex content server installed"));
					conn.commit();
				} catch (Exception e) {
					log.error("Failed to set portal's PTSERVERCONFIG VALUE to 1 "
							+ "where NAME is \"lansadex content server installed\": "
							+ e);
				} finally {
					conn.close();
				}
				// There is nothing to return; null satisfies the execute signature.
				return null;
			}
		}.run(null);
	}

}
