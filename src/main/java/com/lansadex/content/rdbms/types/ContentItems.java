/*
 * Plugs content items into the shared directory-content code and adds item-specific searches,
 * archiving and revert. The factory methods supply the item DAO, archived DAO and value classes
 * that the inherited code builds on. Delete and archive wrap file cleanup or type archiving around
 * the inherited behaviour, inside Operation bodies. Searches return sets of Integer ids, built
 * either from raw SQL on a JDBC connection taken from the persistence manager's factory or from
 * JDO queries over DAO classes. Revert rebuilds a value list in the active type's property order
 * from an archived item and re-inserts file contents into the active store.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbArchiveRequest;
import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentProperty;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbFile;
import com.lansadex.content.rdbms.RdbmsContentItems;
import com.lansadex.content.rdbms.RdbmsFileContents;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.ContentTypeDAO;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.DirectoryContentDAOA;
import com.lansadex.content.rdbms.dao.WFItemDAO;
import com.lansadex.content.rdbms.dao.property.CollectionItemDAO;
import com.lansadex.content.rdbms.files.Files;
import com.lansadex.content.rdbms.impl.TextSearchExpression;
import com.lansadex.content.rdbms.properties.ContentProperties;
import com.lansadex.util.DataSource;
import com.lansadex.util.file.TempFile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jdo.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ContentItems extends DirectoryContent implements RdbmsContentItems
{
	/**
	 * Marks entries handled here as the content-item kind of directory entry, as opposed to the
	 * content-type kind that ContentTypes reports.
	 */
	public int getDirectoryType()
	{
		return DbDirectoryItem.Types.CONTENT_ITEM;
	}
	
	public DirectoryContentDAO newDirectoryObject(int idValue)
	{
		return new ContentItemDAO(idValue);
	}
	
	public DbDirectoryContent newDirectoryValue()
	{
		return new DbContentItem();
	}
	
	public DirectoryContentDAOA newArchivedDirectoryObject(int idValue, int latestVersion)
	{
		return new ContentItemDAOA(idValue, latestVersion);
	}
	
	/**
	 * File removal comes before the inherited delete of the directory record, in the same
	 * Operation body, so if deleting the files throws, the record delete is never reached.
	 */
	public void delete(final int itemId) throws DataException
	{
		new Operation()
		{
			protected Object execute(Object arg) throws Exception
			{
				Files.getInstance().deleteContentItemFiles(itemId);
				ContentItems.super.delete(itemId);
				return null;
			}
		}.run(null);
	}
	
	/**
	 * Same order for one archived version: its archived files are removed first, then the
	 * inherited delete of that version runs.
	 */
	public void delete(final int itemId, final int version) throws DataException
	{
		new Operation()
		{
			protected Object execute(Object arg) throws Exception
			{
				Files.getInstance().deleteArchivedContentItemFiles(itemId, version);
				ContentItems.super.delete(itemId, version);
				return null;
			}
		}.run(null);
	}
	
	/*------------------------------------------------------------------------*//*
-----------------------> Archive <----------------------------
	 *//*------------------------------------------------------------------------*/
	
	public boolean archive(final DbArchiveRequest request) throws DataException
	{
		// Archiving an item also archives its content type through archiveDependents, whose
		// boolean result goes back to the inherited archive operation; run returns a Boolean,
		// which is unboxed here.
		return ( (Boolean)
		new DirectoryArchiveOperation(newObjectId(request.id), request)
		{
			protected boolean archiveDependents(DbArchiveRequest request, DirectoryContentDAO dao) throws Exception
			{
				ContentItemDAO item = (ContentItemDAO)dao;
				ContentTypeDAO type = item.getContentType();
				ContentTypes types = (ContentTypes)db.getContentTypes();
				// Builds a new request instead of reusing the caller's because the caller's id
				// names the item, while ContentTypes.archive needs the type id; comments and the
				// test flag are carried over.
				request = new DbArchiveRequest(type.getId(), request.comments, request.test);
				
				return types.archive(request);
			}
			
			protected void initArchive(DirectoryContentDAO dao, DirectoryContentDAOA daoa) throws Exception
			{
				// Runs the inherited initialisation first, then has ContentProperties archive the
				// item's properties from the live DAO into the archived one.
				super.initArchive(dao, daoa);
				
				ContentProperties.archive((ContentItemDAO)dao, (ContentItemDAOA)daoa);
			}
			
		}.run(null) );
	}
	
	/*------------------------------------------------------------------------*//*
-----------------------> Search <----------------------------
	 *//*------------------------------------------------------------------------*/
	
	public Set selectContentItemIdsByName(String name) throws DataException
	{
		// A type id of zero with useTypeId false adds no ITEMMETAID condition, so items of every
		// type are searched.
		return selectIdsByName(0, false, name);
	}
	
	public Set selectContentItemIdsByName(int typeId, String name) throws DataException
	{
		return selectIdsByName(typeId, true, name);
	}
	
	/**
	 * Builds raw SQL over PCSDIRECTORY in which the vendor's TextSearchExpression supplies the
	 * name-matching condition and a type condition is appended only when useTypeId is set.
	 */
	protected Set selectIdsByName(final int typeId, final boolean useTypeId, final String name)
	throws DataException
	{
		return (Set)
		new Operation()
		{
			protected Object execute(Object arguments) throws Exception
			{
				Connection connection = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
				try
				{
					Statement statement = connection.createStatement();
					
					// For example, typeId 7 with useTypeId true appends "AND ITEMMETAID=7"; with
					// useTypeId false the string is empty and the query ends after the name
					// condition.
					String itemMetaIdSearchCriteria
					= ( (useTypeId)
					? "AND ITEMMETAID=" + typeId
					: "" );
					
					TextSearchExpression textSearchExpression = vendor.getTextSearchExpression();
					// The matching SQL comes from the vendor object, so its form can differ from
					// one database to another; the column name and numeric field kind are fixed
					// here.
					String itemNameMatchesPattern = textSearchExpression.generate("ITEMNAME", 2, name);
					String query
					= "SELECT DIRECTORYID FROM PCSDIRECTORY "
					+ "WHERE ITEMTYPE=3"
					+ " AND " + itemNameMatchesPattern + " "
					+ itemMetaIdSearchCriteria;
					
					// Logs the full generated SQL, including the search text, at debug level.
					log.debug(query);
					ResultSet resultSet = statement.executeQuery(query);
					Set ids = new HashSet();
					
					while(resultSet.next())
					{
						ids.add(new Integer(resultSet.getInt(1)));
					}
					
					resultSet.close();
					
					// Commits to end the read before the finally block closes the connection,
					// which also runs when the query throws.
					connection.commit();
					
					return ids;
				} finally
				{
					connection.close();
				}
			}
		}.run(null);
	}
	
	/**
	 * Search across every type: first collects each distinct TYPEID having at least one property
	 * that meets the vendor's searchable-text condition, then runs the per-type search for each
	 * and unions the id sets, so an item found through several types appears once.
	 */
	public Set selectContentItemIdsByTextValue(final String text) throws DataException
	{
		return (Set)
		new Operation()
		{
			protected Object execute(Object arguments) throws Exception
			{
				Connection connection = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
				try
				{
					Statement statement = connection.createStatement();
					String propertyIsSearchableTextField = vendor.getTextSearchPropertyTypeExpression();
					ResultSet resultSet = statement.executeQuery
					(
					"SELECT DISTINCT TYPEID FROM PCSPROPERTIES "
					+ "WHERE " + propertyIsSearchableTextField
					);
					Set ids = new HashSet();
					
					// search each content type that has searchable text properties
					while(resultSet.next())
					{
						int typeId = resultSet.getInt(1);
						Set contentIds = ContentItems.this.selectContentItemIdsByTextValue(typeId, text);
						ids.addAll(contentIds);
					}
					
					resultSet.close();
					
					connection.commit();
					
					return ids;
				} finally
				{
					connection.close();
				}
			}
		}.run(null);
	}
	
	/**
	 * For each searchable property of the given type, runs a second query on PCSVALUES limited to
	 * that property's id and type and adds every matching ITEMID to one set. A type with no
	 * searchable properties yields an empty set.
	 */
	public Set selectContentItemIdsByTextValue(final int typeId, final String pattern) throws DataException
	{
		return (Set)
		new Operation()
		{
			protected Object execute(Object arguments) throws Exception
			{
				Connection connection = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
				try
				{
					Set ids = new HashSet();
					TextSearchExpression textSearchExpression = vendor.getTextSearchExpression();
					String propertyIsSearchableTextField = vendor.getTextSearchPropertyTypeExpression();
					Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery
					(
					"SELECT PROPERTYTYPE, PROPERTYID FROM PCSPROPERTIES "
					+ "WHERE TYPEID=" + typeId + " "
					+ "AND " + propertyIsSearchableTextField + ""
					);
					
					while(resultSet.next())
					{
						int propertyType = resultSet.getInt(1);
						int propertyId = resultSet.getInt(2);
						
						String textValueMatchesPattern = null;
							// The default field kind goes with SHORTVALUE; only LONG_TEXT
							// properties switch both the kind and the column.
							int fieldType = 3;
						
						// long text properties are stored in LONGVALUE, all others in SHORTVALUE
						if (propertyType == DbContentProperty.Types.LONG_TEXT)
						{
							fieldType = 4;
							textValueMatchesPattern = textSearchExpression.generate("LONGVALUE", fieldType, pattern);
						} else
						{
							textValueMatchesPattern = textSearchExpression.generate("SHORTVALUE", fieldType, pattern);
						}
						// A second Statement is needed because the outer ResultSet is still being
						// read, and under JDBC rules running another query on the first statement
						// would close it.
						Statement s = connection.createStatement();
						ResultSet r = s.executeQuery
						(
						"SELECT ITEMID FROM PCSVALUES WHERE " + textValueMatchesPattern + " "
						+ "AND PROPERTYID = " + propertyId + " "
						+ "AND PROPERTYTYPE = " + propertyType
						);
						
						while(r.next())
						{
							ids.add(new Integer(r.getInt(1)));
						}
						r.close();
						s.close();
					}
					resultSet.close();
					statement.close();
					connection.commit();
					
					return ids;
				} finally
				{
					connection.close();
				}
			}
		}.run(null);
	}
	
	/**
	 * Finds the items that reference the given item through a collection property: a JDO query
	 * selects CollectionItemDAO rows whose referencedId equals itemId, and each row's owning
	 * collection gives the referring item's id.
	 */
	public Set selectContentItemIdsByContentItemId(final int itemId) throws DataException
	{
		return (Set)
		new Operation()
		{
			protected Object execute(Object arguments) throws Exception
			{
				Query query = pm.newQuery(CollectionItemDAO.class);
				query.declareParameters("int itemId");
				query.setFilter("referencedId == itemId");
				Collection results = (Collection)query.execute(new Integer(itemId));
				Set itemIdSet = new HashSet();
				
				for(Iterator it = results.iterator(); it.hasNext();)
				{
					CollectionItemDAO itemDAO = (CollectionItemDAO)it.next();
					itemIdSet.add(new Integer(itemDAO.getCollection().getItemId()));
				}
				
				return itemIdSet;
			}
		}.run(null);
	}
	
	/**
	 * Same per-property search as selectContentItemIdsByTextValue(int, String): the type's
	 * searchable properties, then the PCSVALUES rows that match the pattern in LONGVALUE or
	 * SHORTVALUE, collected into one id set.
	 */
	public Set selectIdsByTextValue(final int typeId, final String pattern)
	throws DataException
	{
		return (Set)
		new Operation()
		{
			protected Object execute(Object arguments) throws Exception
			{
				Connection connection = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
				try
				{
					Set ids = new HashSet();
					
					TextSearchExpression textSearchExpression = vendor.getTextSearchExpression();
					String propertyIsSearchableTextField = vendor.getTextSearchPropertyTypeExpression();
					
					Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery
					(
					"SELECT PROPERTYTYPE, PROPERTYID FROM PCSPROPERTIES "
					+ "WHERE TYPEID=" + typeId + " "
					+ "AND " + propertyIsSearchableTextField + ""
					);
					
					while(resultSet.next())
					{
						int propertyType = resultSet.getInt(1);
						int propertyId = resultSet.getInt(2);
						
						String textValueMatchesPattern = null;
							int fieldType = 3;
						
						if (propertyType == DbContentProperty.Types.LONG_TEXT)
						{
							fieldType = 4;
							textValueMatchesPattern = textSearchExpression.generate("LONGVALUE", fieldType, pattern);
						} else
						{
							textValueMatchesPattern = textSearchExpression.generate("SHORTVALUE", fieldType, pattern);
						}
						// Separate statement for the same reason as in the per-type text search:
						// the outer ResultSet must stay open while it is iterated.
						Statement s = connection.createStatement();
						ResultSet r = s.executeQuery
						(
						"SELECT ITEMID FROM PCSVALUES WHERE " + textValueMatchesPattern + " "
						+ "AND PROPERTYID = " + propertyId + " "
						+ "AND PROPERTYTYPE = " + propertyType
						);
						
						while(r.next())
						{
							ids.add(new Integer(r.getInt(1)));
						}
						r.close();
						s.close();
					}
					resultSet.close();
					statement.close();
					connection.commit();
					
					return ids;
				} finally
				{
					connection.close();
				}
			}
		}.run(null);
	}
	
	public Set selectContentItemIdsByAccountId(int accountId) throws DataException
	{
		return selectIdsByAccountId(0, false, accountId);
	}
	
	public Set selectContentItemIdsByAccountId(int typeId, int accountId) throws DataException
	{
		return selectIdsByAccountId(typeId, true, accountId);
	}
	
	/**
	 * Widens the account to the groups it belongs to, so items assigned to one of those groups
	 * count for the account as well. The account's own id is added to the set returned by
	 * selectGroupIds, so that set must accept additions; the set is then handed to execute through
	 * run.
	 */
	private Set selectIdsByAccountId(final int typeId, final boolean useTypeId, final int accountId)
	throws DataException
	{
		Set accountIds = getApi().getAccountGroups().selectGroupIds(accountId);
		accountIds.add(new Integer(accountId));
		
		return (Set)
		new Operation()
		{
			protected Object execute(Object argument) throws Exception
			{
				Set accountIds = (Set)argument;
				Query query = pm.newQuery(WFItemDAO.class);
				query.declareImports("import java.util.Set;");
				query.declareParameters("java.util.Set accountIds");
				query.declareVariables("AccountDAO account");
				// The variable account ranges over each workflow item's assignees, so an item
				// matches when at least one assignee's id is in the widened set.
				query.setFilter("this.assignees.contains(account) && accountIds.contains(account.id)");
				Collection results = (Collection)query.execute(accountIds);
				Set contentIdSet = new HashSet();
				
				for(Iterator it = results.iterator(); it.hasNext();)
				{
					WFItemDAO wfItemDAO = (WFItemDAO)it.next();
					
					// With a type filter, the content object is loaded and workflow items without
					// one are skipped; without a filter, each workflow item's content id is added
					// directly, without loading the content.
					if (useTypeId)
					{
						ContentItemDAO item = wfItemDAO.getContent();
						
						if (item != null
						&& item.getDirectoryItem().getMetaId() == typeId)
						{
							contentIdSet.add(new Integer(wfItemDAO.getContentId()));
						}
					} else
					{
						contentIdSet.add(new Integer(wfItemDAO.getContentId()));
					}
				}
				
				return contentIdSet;
			}
		}.run(accountIds);
	}
	
	public Set selectContentItemIdsInWorkflowByFolderIds(final Set folderIds)
	throws DataException
	{
		// An empty folder set returns a new empty set without running any query.
		if (folderIds.isEmpty())
		{
			return new HashSet();
		}
		
		return (Set)
		new Operation()
		{
			protected Object execute(Object argument) throws Exception
			{
				// items directly in the given folders
				Query query = pm.newQuery(ContentItemDAO.class);
				query.declareImports("import java.util.Set;");
				query.declareParameters("java.util.Set folderIds");
				query.setFilter("workflowItem != null && folderIds.contains(directoryItem.folderId)");
				
				Collection results = (Collection)query.execute(folderIds);
				Set contentIdSet = new HashSet();
				
				for(Iterator it = results.iterator(); it.hasNext();)
				{
					ContentItemDAO itemDAO = (ContentItemDAO)it.next();
					contentIdSet.add(new Integer(itemDAO.getId()));
				}
				
				// items in subfolders of the given folders
				query = pm.newQuery(ContentItemDAO.class);
				query.declareImports("import java.util.Set;");
				query.declareParameters("java.util.Set folderIds");
				// This query matches items whose folder appears as childId in a FolderInFolderDAO
				// row whose parentId is one of the given folders. Results of both queries go into
				// the same set, so an item found twice is counted once.
				query.declareVariables("FolderInFolderDAO folderInFolder;");
				query.setFilter("workflowItem != null "
				+ "&& directoryItem.folderId == folderInFolder.childId "
				+ "&& folderIds.contains(folderInFolder.parentId)");
				results = (Collection)query.execute(folderIds);
				
				for(Iterator it = results.iterator(); it.hasNext();)
				{
					ContentItemDAO itemDAO = (ContentItemDAO)it.next();
					contentIdSet.add(new Integer(itemDAO.getId()));
				}
				
				return contentIdSet;
			}
		}.run(null);
	}
	
	
	/*------------------------------------------------------------------------*//*
-----------------------> Revert <----------------------------
	 *//*------------------------------------------------------------------------*/
	
	public List revertContentItemValues(DbContentType activeType, DbContentItem archivedItem) throws DataException
	{
		archivedItem = (DbContentItem)archivedItem.clone();
		// Fixed-size list with one null slot per active property, and a property with no match in
		// the archived type stays null. For example, active properties [A, B] against archived [B]
		// give [null, value of B].
		List values = Arrays.asList(new Object[activeType.properties.size()]);
		
		for(int i=0; i<activeType.properties.size(); i++)
		{
			DbContentProperty activeProperty = (DbContentProperty)activeType.properties.get(i);
			
			for(int j=0; j<archivedItem.contentType.properties.size(); j++)
			{
				DbContentProperty archivedProperty = (DbContentProperty)archivedItem.contentType.properties.get(j);
				
				// A property matches only when both its id and its type agree, so a property whose
				// type differs between the archived and active type is left null.
				if (activeProperty.propertyId == archivedProperty.propertyId
				&& activeProperty.propertyType == archivedProperty.propertyType)
				{
					Object value = archivedItem.values.get(j);
					
					if (value instanceof DbFile)
					{
						DbFile file = (DbFile)value;
						// For a file value, its contents are inserted into the active store and
						// the returned contents replace the file's reference before the value goes
						// into the list.
						file.fileContents = Files.getInstance().getActiveStore().insertContents(file.fileContents);
					}
					values.set(i, value);
				}
			}
		}
		
		return values;
	}
	
	
	/*------------------------------------------------------------------------*//*
-----------------------> Files <----------------------------
	 *//*------------------------------------------------------------------------*/
	
	public TempFile createTempFile() throws DataException
	{
		// Direct delegations to the Files singleton, made outside any Operation wrapper.
		return Files.getInstance().createTempFile();
	}
	
	public RdbmsFileContents insertFileContents(DataSource dataSource) throws DataException
	{
		return Files.getInstance().insertFileContents(dataSource);
	}
	
	public ContentItems()
	{
	}
	
	private static final Log log = LogFactory.getLog(ContentItems.class);
}
