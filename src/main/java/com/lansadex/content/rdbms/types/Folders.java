/*
 * Manages folder records as a directory content type and keeps a folder-in-folder relation table
 * in step with them, storing one row for each folder and every one of its ancestors, not only its
 * direct parent. insert, update and delete first call the inherited DirectoryContent behaviour and
 * then rewrite the relation rows through addParents and deleteParents, using getParentFolderIds to
 * read the ancestors already recorded. Because a new folder's ancestors are derived from its
 * parent's rows, the parent's rows must already exist when a child is inserted. Each unit of work
 * is wrapped in a Type.Operation and started with run, whose argument reaches execute.
 * selectIdsByName instead runs plain SQL over a connection taken from the persistence manager
 * factory.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbFolder;
import com.lansadex.content.rdbms.RdbmsFolders;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.FolderDAO;
import com.lansadex.content.rdbms.dao.FolderInFolderDAO;
import com.lansadex.content.rdbms.impl.TextSearchExpression;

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

public final class Folders extends DirectoryContent implements RdbmsFolders {

	public int getDirectoryType() {
		return DbDirectoryItem.Types.FOLDER;
	}

	public DirectoryContentDAO newDirectoryObject(int id) {
		return new FolderDAO(id);
	}

	public DbDirectoryContent newDirectoryValue() {
		return new DbFolder();
	}

	/**
	 * Public name search for folders; it only delegates to selectIdsByName.
	 */
	public Set selectFolderIdsByName(String namePattern)
			throws DataException {
		return selectIdsByName(namePattern);
	}

	/**
	 * Returns the DIRECTORYID of each row with ITEMTYPE 0 whose ITEMNAME matches pattern, as
	 * Integer values; the matching syntax comes from the vendor's TextSearchExpression, which is
	 * called with the column name, 2 and the pattern.
	 */
	protected Set selectIdsByName(final String pattern)
			throws DataException {

		Type.Operation op = new Type.Operation() {
			protected Object execute(Object arg) throws Exception {
				// Opens a connection for this call only; the finally block closes it on success
				// and on failure, and commit runs only after the result set has been fully read.
				Connection cn = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
				try {
					Statement stm = cn.createStatement();
					TextSearchExpression tse = vendor.getTextSearchExpression();
					// expr is spliced into the SQL text as it stands, so it must be a complete
					// boolean condition.
					String expr = tse.generate("ITEMNAME", 2, pattern);
					// folder 1000 is excluded from the result
					String sql = "SELECT DIRECTORYID FROM PCSDIRECTORY WHERE ITEMTYPE=0 AND "+expr+" AND DIRECTORYID <> "+1000;
					log.debug(sql);
					ResultSet rs = stm.executeQuery(sql);
					// A HashSet drops duplicate ids.
					Set ids = new HashSet();
					while(rs.next())
						ids.add(new Integer(rs.getInt(1)));
					rs.close();
					cn.commit();
					return ids;
				} finally {
					cn.close();	
				}
			}
		};
		// run gets null because the query uses only the captured pattern.
		return (Set)op.run(null);
	}
	//
	// Data management method overrides
	//

	public void insert(Object value) throws DataException {
		new Type.Operation() {
			protected Object execute(Object arg) throws Exception {
				// Stores the folder row first and then builds its ancestor rows; a new folder has
				// no relation rows yet, so nothing needs deleting.
				Folders.super.insert(arg);

				// populate the parent-child table

				DbFolder folder = (DbFolder)arg;

				Set parentSet = new HashSet(1);
				parentSet.add(new Integer(folder.directoryItem.folderId));

				// Ancestors of the direct parent, read from the parent's own relation rows; for
				// parent 5 whose rows point to 1, this gives {1}.
				Set parentIds = getParentFolderIds(parentSet);

				// Adding the direct parent completes the set, {1, 5} in the example, so the new
				// folder gets a row for every level above it; getParentFolderIds always returns a
				// new HashSet, so adding to it is allowed.
				parentIds.add(new Integer(folder.directoryItem.folderId));

				addParents(folder.directoryItem.directoryId, parentIds);

				return null;
			}
		}.run(value);
	}

	/**
	 * Moves a folder whose folderId changed by shifting the relation rows of the folder and of all
	 * its descendants by the difference between the old and new ancestor sets.
	 */
	public void update(Object value) throws DataException {
		new Type.Operation() {
			protected Object execute(Object arg) throws Exception {
				DbFolder folder = (DbFolder)arg;

				int directoryId = folder.directoryItem.directoryId;

				// Reads the stored parent before super.update overwrites it; swapping these steps
				// would make the old and new parent equal and skip the relation update.
				FolderDAO oldFolder = (FolderDAO)pm.getObjectById(new DirectoryContentDAO.Id(directoryId), false);
				int oldParentId = oldFolder.getDirectoryItem().getFolderId();

				int newParentId = folder.directoryItem.folderId;

				Folders.super.update(arg);

				// if parent hasn't changed, don't need to update pcsfolderinfolder
				if (oldParentId == newParentId) {
					return null;
				}

				// get old parent ids
				Set oldParentSet = new HashSet(1);
				oldParentSet.add(new Integer(directoryId));
				// Old ancestors come from the folder's own relation rows, which are still
				// unchanged at this point.
				Set oldParentIds = getParentFolderIds(oldParentSet);

				// get new parent ids
				Set newParentSet = new HashSet(1);
				newParentSet.add(new Integer(folder.directoryItem.folderId));
				Set newParentIds = getParentFolderIds(newParentSet);

				// add the new direct parent to new parent ids
				newParentIds.add(new Integer(folder.directoryItem.folderId));

				// Worked example: folder 7 moves from parent 5 (under 1) to parent 3 (under 1).
				// Old is {5, 1} and new is {1, 3}, so removeIds is {5} and addIds is {3}; the
				// shared ancestor 1 is left alone.
				Set removeIds = new HashSet(oldParentIds);
				removeIds.removeAll(newParentIds);

				// remove old parent ids
				deleteParents(directoryId, removeIds);

				Set addIds = new HashSet(newParentIds);
				addIds.removeAll(oldParentIds);

				// add new parent ids
				addParents(directoryId, addIds);

				// update parent ids of my children
				Query q = pm.newQuery(Folders.folderInFolderDaoClass != null ? Folders.folderInFolderDaoClass : (Folders.folderInFolderDaoClass = Folders.classForName("com.lansadex.content.rdbms.dao.FolderInFolderDAO")));
				q.declareParameters("int currentFolderId");
				q.declareVariables("FolderInFolderDAO relation");
				q.setFilter("parentId == currentFolderId && relation.childId == childId");

				Collection children = (Collection)q.execute(new Integer(directoryId));

				Set childrenIds = new HashSet();
				Iterator itr = children.iterator();
				while (itr.hasNext()) {
					FolderInFolderDAO folderInFolder = (FolderInFolderDAO)itr.next();
					int childId = folderInFolder.getChildId();

					// Each descendant gets the same difference: a child 9 with rows to 7, 5 and 1
					// loses 5 and gains 3, and keeps its row to 7.
					deleteParents(childId, removeIds);
					addParents(childId, addIds);
				}
				return null;
			}
		}.run(value);
	}

	public void delete(int id) throws DataException {
		new Type.Operation() {
			protected Object execute(Object arg) throws Exception {
				int folderId = ((Integer)arg).intValue();
				// Removes the folder record, then reads its ancestors from its own relation rows
				// and deletes exactly those rows.
				Folders.super.delete(folderId);

				// clear the parent-child table

				Set parentSet = new HashSet(1);
				parentSet.add(new Integer(folderId));

				Set parentIds = getParentFolderIds(parentSet);

				deleteParents(folderId, parentIds);
				return null;
			}
		}.run(new Integer(id));
	}

	/**
	 * Deletes the relation rows that link childId to any id in parentIds; an empty set returns
	 * before a query is built.
	 */
	private void deleteParents(final int childId, final Set parentIds)
			throws DataException {
		if (parentIds.isEmpty())
			return;
		new Type.Operation() {
			protected Object execute(final Object arg) throws Exception {
				// build and execute DAO query
				Query query = pm.newQuery(Folders.folderInFolderDaoClass != null ? Folders.folderInFolderDaoClass : (Folders.folderInFolderDaoClass = Folders.classForName("com.lansadex.content.rdbms.dao.FolderInFolderDAO")));
				query.setFilter("this.childId == childId && parentIds.contains(parentId)");
				query.declareImports("import java.util.Set;");
				query.declareParameters("java.util.Set parentIds, int childId");
				// parentIds is passed first and childId second, in the order given to
				// declareParameters.
				Collection<FolderInFolderDAO> fInFcoll = (Collection<FolderInFolderDAO>)query.execute(parentIds, new Integer(childId));
				pm.deletePersistentAll(fInFcoll);
				return null;
			}
		}.run(null);
	}

	/**
	 * Persists one new relation row per parent id, so an empty set persists nothing; because the
	 * ids come from a Set, one call never creates the same pair twice.
	 */
	private void addParents(final int childId, final Set parentIds)
			throws DataException {
		new Type.Operation() {
			protected Object execute(final Object arg) throws Exception {
				Iterator i = parentIds.iterator();
				while (i.hasNext()) {
					int parentId = ((Integer)i.next()).intValue();
					FolderInFolderDAO folderInFolder = new FolderInFolderDAO(childId, parentId);
					folderInFolder.persist(pm);
				}
				return null;
			}
		}.run(null);
	}

	//
	// internal service methods
	//

	/**
	 * Returns the ids of all folders recorded as parents of the given folders.
	 */
	public Set getParentFolderIds(final Set folderIds)
			throws DataException {
		// short-circuit query if ids are empty
		if (folderIds.isEmpty()) {
			// A new mutable set is returned because insert and update add the direct parent to the
			// result.
			return new HashSet();
		}

		return (Set)new Type.Operation() {
			protected Object execute(final Object arg) throws Exception {
				// build and execute DAO query
				Query query = pm.newQuery(Folders.folderInFolderDaoClass != null ? Folders.folderInFolderDaoClass : (Folders.folderInFolderDaoClass = Folders.classForName("com.lansadex.content.rdbms.dao.FolderInFolderDAO")));
				query.declareImports("import java.util.Set;");
				query.declareParameters("java.util.Set folderIds");
				query.setFilter("folderIds.contains(childId)");
				// The filter matches rows whose childId is in the set, so the result is the union
				// of the ancestors of all given folders, with duplicates dropped by the HashSet.
				Collection parents = (Collection)query.execute(new HashSet(folderIds));

				Set parentFolderIdSet = new HashSet();
				Iterator itr = parents.iterator();
				while (itr.hasNext()) {
					FolderInFolderDAO folderInFolder = (FolderInFolderDAO) itr.next();
					parentFolderIdSet.add(new Integer(folderInFolder.getParentId()));
				}
				return parentFolderIdSet;
			}
		}.run(null);
	}

	/**
	 * Returns the ids of all folders recorded as children of the given folders.
	 */
	public Set getSubFolderIds(final Set folderIds)
			throws DataException {
		// short-circuit if ids are empty
		if (folderIds.isEmpty()) {
			return new HashSet();
		}

		return (Set)new Type.Operation() {
			protected Object execute(final Object arg) throws Exception {
				// build and execute DAO query
				Query query = pm.newQuery(Folders.folderInFolderDaoClass != null ? Folders.folderInFolderDaoClass : (Folders.folderInFolderDaoClass = Folders.classForName("com.lansadex.content.rdbms.dao.FolderInFolderDAO")));
				query.declareImports("import java.util.Set;");
				query.declareParameters("java.util.Set folderIds");
				// Same as getParentFolderIds with the filter on parentId; since folders keep a row
				// per ancestor, this yields descendants at every depth, not only direct children.
				query.setFilter("folderIds.contains(parentId)");
				Collection children = (Collection)query.execute(new HashSet(folderIds));

				Set subFolderIdSet = new HashSet();
				Iterator itr = children.iterator();
				while (itr.hasNext()) {
					FolderInFolderDAO folderInFolder = (FolderInFolderDAO) itr.next();
					subFolderIdSet.add(new Integer(folderInFolder.getChildId()));
				}
				return subFolderIdSet;
			}
		}.run(null);
	}

	// trace functionality
	private static final Log log = LogFactory.getLog(Folders.foldersClass != null ? Folders.foldersClass : (Folders.foldersClass = Folders.classForName("com.lansadex.content.rdbms.types.Folders")));
	/**
	 * Lazily filled Class caches: each is set the first time the log initializer or a query needs
	 * it.
	 */
	static Class foldersClass;
	static Class folderInFolderDaoClass;

	/**
	 * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError so the
	 * lookup can sit inside field initializers and expressions.
	 */
	static Class classForName(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
