/*
 * Base for content types stored as directory items through JDO. It maps value objects to active
 * ids (directory id only) and archived ids (directory id plus version), and builds DAOs from
 * subclass factories. Insert and update run as operations that turn a vendor duplicate-row failure
 * into a duplicate-name or duplicate-canonical-name exception. Archiving goes through
 * DirectoryArchiveOperation: load the active row, decide whether an archive is needed, raise the
 * active version, then persist an archived copy under the previous version and record it when it
 * is a content item.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.Names;
import com.lansadex.content.data.error.DataDuplicateItemCanonicalNameException;
import com.lansadex.content.data.error.DataDuplicateItemException;
import com.lansadex.content.data.error.DataDuplicateItemNameException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbArchiveRequest;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.RdbmsDirectoryContent;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.DirectoryContentDAOA;
import com.lansadex.content.rdbms.dao.DirectoryItemDAO;
import com.lansadex.content.rdbms.impl.ExceptionEvaluator;
import com.lansadex.content.rdbms.impl.RdbmsTransactions;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DirectoryContent extends Content implements RdbmsDirectoryContent
{
	/**
	 * The class is resolved by name on first use and cached in directoryContentClass, which the
	 * duplicate-name queries also rely on through classForName.
	 */
	private static final Log log = LogFactory.getLog( DirectoryContent.directoryContentClass == null ? (directoryContentClass = classForName( "com.lansadex.content.rdbms.types.DirectoryContent" )) : DirectoryContent.directoryContentClass );

	abstract public int getDirectoryType();

	abstract public DbDirectoryContent newDirectoryValue();
	abstract public DirectoryContentDAO newDirectoryObject( int id );
	/**
	 * Throws by default, so archiving a subclass that does not override this fails at newArchive.
	 * A test request returns before newArchive, so it can still succeed.
	 */
	public DirectoryContentDAOA newArchivedDirectoryObject( int id, int version ){ throw new UnsupportedOperationException(); }

	public final Object newObjectId( int id ){ return new DirectoryContentDAO.Id( id ); }
	public final Object newArchivedObjectId( int id, int version ){ return new DirectoryContentDAOA.Id( id, version ); }

	/**
	 * Both ids come from the value object's directoryItem. The active id ignores the version,
	 * while the archived id pairs the directory id with it.
	 */
	public final Object newObjectId( Object vo ) { return newObjectId( ((DbDirectoryContent)vo).directoryItem.directoryId ); }
	public final Object newArchivedObjectId( Object vo )
	{ 
		DbDirectoryItem di = ((DbDirectoryContent)vo).directoryItem;
		return newArchivedObjectId( di.directoryId, di.version ); 
	}

	/**
	 * Expects the DirectoryContentDAO.Id built by newObjectId; any other id type fails with
	 * ClassCastException.
	 */
	public final Object newObject( Object oid ) { return newDirectoryObject( ((DirectoryContentDAO.Id)oid).id ); }
	public final Object newArchivedObject( Object oid )
	{ 
		DirectoryContentDAOA.Id id = (DirectoryContentDAOA.Id)oid;
		return newArchivedDirectoryObject( id.id, id.version ); 
	}

	public final Object newValueObject(){ return newDirectoryValue(); }

	/**
	 * The anonymous operation registers DuplicateNameEvaluator when it executes, passing itself so
	 * the evaluator can read its value object and vendor. DataException passes through unchanged,
	 * and any other throwable is rethrown as is, so callers can receive undeclared checked
	 * exceptions.
	 */
	public void insert( Object object ) throws DataException
	{
		try
		{
			new InsertOperation( newObjectId( object ), (DbObject)object )
			{
				protected Object execute( Object param ) throws Exception
				{
					addEvaluator( new DuplicateNameEvaluator( this ) );
					return super.execute( param );
				}
			}.run( null );
		}
		catch ( DataException e ){ throw e; }
		catch ( Throwable e ){ throw checked( e ); }
	}

	/**
	 * Same duplicate-name handling and exception passing as insert.
	 */
	public void update( Object object ) throws DataException
	{
		try
		{
			new UpdateOperation( newObjectId( object ), (DbObject)object )
			{
				protected Object execute( Object param ) throws Exception
				{
					addEvaluator( new DuplicateNameEvaluator( this ) );
					return super.execute( param );
				}
			}.run( null );
		}
		catch ( DataException e ) { throw e; }
		catch ( Throwable e ) { throw checked( e ); }
	}

	/**
	 * False means no archive was needed. True means a test request would archive, or an archive
	 * was written.
	 */
	public boolean archive( DbArchiveRequest value ) throws DataException
	{
		return ((Boolean)new DirectoryArchiveOperation( newObjectId( value.id ), value ).run( null )).booleanValue();
	}

	public class DirectoryArchiveOperation extends ArchiveOperation
	{
		public DirectoryArchiveOperation( Object id, DbArchiveRequest value ){ super( id, value ); }

		private DirectoryContentDAOA daoa;
		public DirectoryContentDAOA getArchivedObject(){ return daoa; }
		protected void setArchivedObject( DirectoryContentDAOA daoa ){ this.daoa = daoa; }

		/**
		 * The order matters because newArchive keys the archive at the current version minus one.
		 * For example, an active version 3 becomes 4, and the archive is stored as (id, 3).
		 */
		protected Object execute( Object param ) throws Exception
		{
			DbArchiveRequest request = getRequest();
			DirectoryContentDAO dao = loadActive();

			// Because of short-circuiting, archiveRequired runs only when archiveDependents
			// returns false. The default returns false, so archiveRequired alone decides.
			if ( !archiveDependents( request, dao ) && !archiveRequired( dao ) )
				return Boolean.FALSE;

			// A test request reports that an archive would be made without changing anything.
			if ( request.test )
				return Boolean.TRUE;

			updateActive( dao );
			daoa = newArchive( dao );
			initArchive( dao, daoa );

			// Versions are recorded only for archived DAOs that are also content items.
			if ( daoa instanceof ContentItemDAOA )
				insertVersion( request, (ContentItemDAOA)daoa );


			return Boolean.TRUE;
		}

		protected DirectoryContentDAO loadActive() throws Exception
		{
			DirectoryContentDAO dao = (DirectoryContentDAO)getObjectById();
			dao.load();
			return dao;
		}

		protected boolean archiveDependents( DbArchiveRequest request, DirectoryContentDAO dao ) throws Exception { return false; }

		/**
		 * Compares the active revision with the latest archive, stored at the active version minus
		 * one. A missing archive, as on the first archive, means one is required.
		 */
		protected boolean archiveRequired( DirectoryContentDAO dao ) throws Exception
		{
			try
			{
				int id = dao.getId();
				int version = dao.getDirectoryItem().getVersion() - 1;

				Object oid = newArchivedObjectId( id, version );
				// With validation off, a missing row may only surface when getRevision reads it;
				// both calls are inside the try, so the not-found case is still caught.
				DirectoryContentDAOA daoa = (DirectoryContentDAOA)pm.getObjectById( oid, false );

				return dao.getRevision( false ) != daoa.getRevision( false );
			}
			catch ( JDOObjectNotFoundException e )
			{
				return true;
			}
		}

		protected void updateActive( DirectoryContentDAO dao ) throws Exception
		{
			DirectoryItemDAO item = dao.getDirectoryItem();
			// Raising the version first is what makes newArchive key the copy at the old version.
			item.setVersion( item.getVersion() + 1 );
		}

		protected DirectoryContentDAOA newArchive( DirectoryContentDAO dao ) throws Exception
		{
			int id = dao.getId();
			int version = dao.getDirectoryItem().getVersion() - 1;
			
			DirectoryContentDAOA daoa = newArchivedDirectoryObject( id, version );
			daoa.persist( pm );
		
			return daoa;
		}

		protected void initArchive( DirectoryContentDAO dao, DirectoryContentDAOA daoa ) throws Exception 
		{
			daoa.setActive( dao );
		}

		protected void insertVersion( DbArchiveRequest request, ContentItemDAOA daoa ) throws Exception
		{
			ArchivedVersions handler = (ArchivedVersions)db.getArchivedVersions();
			handler.insert( request, daoa );
		}
	}

	/**
	 * It ignores DataException and any failure the vendor does not report as a duplicate row.
	 * Otherwise it queries for a clash on exact name, then on canonical name, within the same
	 * folder and type. The first clash found raises the matching specific exception; if neither
	 * query finds one, it returns normally.
	 */
	private final class DuplicateNameEvaluator implements ExceptionEvaluator
	{
		private final Operation operation;
		DuplicateNameEvaluator( Operation operation ){ this.operation = operation; }

		public void evaluate( Throwable t ) throws Throwable
		{
			if ( t instanceof DataException ) return;
			if ( !operation.getVendor().isDuplicateRow( t ) ) return;

			RdbmsTransactions.beginTransaction();
			new Operation()
			{
				protected Object execute( Object param ) throws Exception
				{
					DbDirectoryContent dbItem = (DbDirectoryContent)operation.getValueObject();
					DbDirectoryItem dbDir = dbItem.directoryItem;
					Integer iFolderId = new Integer( dbDir.folderId );
					Integer iItemType =  new Integer( dbDir.itemType );
					String itemName = dbDir.itemName;
					// The canonical form comes from Names.translate, so names that translate alike
					// are found by the second query even when they differ exactly.
					String itemCanonicalName = Names.translate( dbDir.itemName );
					Query query;
					Collection c;
					Iterator it;
					boolean b;

					query = pm.newQuery( directoryItemDaoClass == null ? (directoryItemDaoClass = classForName( "com.lansadex.content.rdbms.dao.DirectoryItemDAO" )) : directoryItemDaoClass );
					query.declareParameters( "int folderId, int type, String name" );
					query.setFilter( "this.folderId == folderId && this.type == type && this.name == name" );
					// The result is used only to test for emptiness. closeAll releases it before
					// any exception is thrown.
					c = (Collection)query.execute( iFolderId, iItemType, itemName );
					it = c.iterator();
					b = it.hasNext();
					query.closeAll();
					if ( b ) 
						throw new DataDuplicateItemNameException( dbDir );

					// This check runs only when no exact-name match was found, so an exact-name
					// clash takes precedence.
					query = pm.newQuery( directoryItemDaoClass == null ? (directoryItemDaoClass = classForName( "com.lansadex.content.rdbms.dao.DirectoryItemDAO" )) : directoryItemDaoClass );
					query.declareParameters( "int folderId, int type, String canonical" );
					query.setFilter( "this.folderId == folderId && this.type == type && this.canonical == canonical" );
					c = (Collection)query.execute( iFolderId, iItemType, itemCanonicalName );
					it = c.iterator();
					b = it.hasNext();
					query.closeAll();
					if ( b ) 
						throw new DataDuplicateItemCanonicalNameException( dbDir );

					// Neither query found a row, so no specific duplicate exception is raised.
					return null;
				}

				public void setException( Throwable th )
				{
					// Duplicate exceptions pass through unchanged; any other failure in the lookup
					// is wrapped as an evaluator error.
					if ( !(th instanceof DataDuplicateItemException) )
						th = new ExceptionEvaluator.Error( "Error evaluating duplicate row exception", th );
					super.setException( th );
				}

			}.run( null );
		}
	}

	/**
	 * Filled on first use by the lazy lookups in the logger setup and the duplicate-name queries.
	 */
	static Class directoryContentClass;
	static Class directoryItemDaoClass;

	/**
	 * A missing class becomes NoClassDefFoundError, carrying the original message.
	 */
	static Class classForName( String clazz ){ try{ return Class.forName( clazz ); }catch ( ClassNotFoundException e ){ throw new NoClassDefFoundError( e.getMessage() ); } }

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException checked( Throwable thrown ) throws T { throw (T)thrown; }
}
