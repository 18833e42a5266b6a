/*
 * Base for RDBMS data types: it holds the RdbmsBase it acts for and turns each generic select,
 * insert, update and delete into an inner Operation subclass run against the persistence manager.
 * Subclasses supply the id and object factories, such as newObjectId, newObject, newValueObject
 * and the archived variants; here these throw UnsupportedOperationException, so the generic calls
 * only work where a subclass overrides them. Each Operation keeps the object id, the DAO it
 * fetched or created, and the value object, and exposes them to the DbObject assign methods as a
 * DAOContext. Types builds instances and calls setBase and then initialize before handing them
 * out.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbArchiveRequest;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.RdbmsType;
import com.lansadex.content.rdbms.dao.DAOArchivedId;
import com.lansadex.content.rdbms.dao.DAOId;
import com.lansadex.content.rdbms.dao.DAOInitialize;
import com.lansadex.content.rdbms.dao.DAOSupport;
import com.lansadex.content.rdbms.impl.RdbmsBase;
import com.lansadex.content.rdbms.impl.RdbmsOperation;
import com.lansadex.content.rdbms.impl.RdbmsPersistence;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the base class of all RDBMS types.
 * 
 * Notes to type implementors:
 * 
 * All types must have zero-parameter constructors.
 * 
 * <code>Types</code> will recursively assign type objects to any fields
 * containing type references. Fields that are already non-null are
 * skipped (see the <code>getFields</code> and <code>assignTypes</code>
 * methods of <code>Types</code>). Cyclic type references are supported.
 */
public abstract class Type implements RdbmsType {

	static Class typeClass;
	private static final Log log = LogFactory.getLog(typeClass == null ? typeClass = classForName("com.lansadex.content.rdbms.types.Type") : typeClass);
	/**
	 * This constructor is package-private, so any subclass must live in this package; Types
	 * creates instances reflectively.
	 */
	Type() {
	}

	void setBase(RdbmsBase db) {
		// Types passes null here for Singleton types, so db can be null; the user getters below
		// then fall back to null and -1.
		this.db = db;
	}

	/**
	 * Types runs this hook after every type field has been assigned and setBase has been called;
	 * it is empty by default.
	 */
	void initialize() {
	}

	public RdbmsApi getApi() {
		return db; // It is the caller's responsibility to cast this appropriately
	}

	public RdbmsBase getBase() {
		return db;
	}

	public DbAccountUser getUser() {
		return db == null ? null : db.getUser();
	}

	public int getUserId() {
		return db == null ? -1 : db.getUserId();
	}

	/**
	 * This default of null is handed to the RdbmsOperation constructor of each Operation;
	 * subclasses may override it.
	 */
	public RdbmsPersistence.Source getPersistenceSource() {
		return null;
	}

	public Object newValueObject() {
		throw new UnsupportedOperationException();
	}

	public Object newObjectId(int id) {
		throw new UnsupportedOperationException();
	}

	public Object newObjectId(Object vo) {
		throw new UnsupportedOperationException();
	}

	public Object newObject(Object oid) {
		throw new UnsupportedOperationException();
	}
	
	public Object newArchivedObjectId(int id, int version) {
		throw new UnsupportedOperationException();
	}

	public Object newArchivedObjectId(Object vo) {
		throw new UnsupportedOperationException();
	}

	public Object newArchivedObject(Object oid) {
		throw new UnsupportedOperationException();
	}

	public int getId(Object oid) {
		// The oid must be a DAOId, and for getVersion a DAOArchivedId, or the cast throws
		// ClassCastException.
		return ((DAOId) oid).id;
	}
	
	public int getVersion(Object oid) {
		return ((DAOArchivedId) oid).version;
	}

	protected DbObject load(DAOSupport dao, Operation operation) throws Exception {
		// The DAO loads without forwarding to its load owner, and then its data is copied into a
		// fresh value object; the operation is passed so assignFromDAO gets the DAOContext of the
		// running operation.
		dao.load(DAOInitialize.DONT_FORWARD_TO_LOAD_OWNER);
		DbObject vo = (DbObject) newValueObject();
		vo.assignFromDAO(dao, operation);
		return vo;
	}

	public Object select(int id) throws DataException {
		return new SelectOperation(newObjectId(id)).run(null);
	}
	
	public Object select(int id, int version) throws DataException {
		return (DbObject) new SelectArchivedOperation(newArchivedObjectId(id, version)).run(null);
	}

	public void insert(Object object) throws DataException {
		new InsertOperation(newObjectId(object), (DbObject) object).run(null);
	}

	public void update(Object object) throws DataException {
		new UpdateOperation(newObjectId(object), (DbObject) object).run(null);
	}

	public void delete(int id) throws DataException {
		new DeleteOperation(newObjectId(id)).run(null);
	}

	public void delete(int id, int version) throws DataException {
		new DeleteArchivedOperation(newArchivedObjectId(id, version)).run(null);
	}

	public boolean archive(DbArchiveRequest request) throws DataException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Return the specified collection of integers as a comma-delimited list
	 * string, suitable for use as an SQL IN clause.
	 */
	public static String getCandidates(Collection ids) {
		StringBuffer sb = new StringBuffer();
		Iterator i = ids.iterator();
		// The first element is appended without a check, so an empty collection throws
		// NoSuchElementException. Example: [3, 7, 9] gives "3, 7, 9".
		sb.append(i.next());
		while (i.hasNext()) {
			sb.append(", ").append(i.next());
		}
		return sb.toString();
	}

	protected RdbmsBase db;

	public class SelectOperation extends Operation {
		public SelectOperation(Object oid) {
			super(oid);
		}

		protected Object execute(Object argument) throws Exception {
			DAOSupport dao = getObjectById();
			// The call goes through Type.this.load, so a subclass override of load also applies to
			// plain selects.
			return Type.this.load(dao, this);
		}
	}
	
	public class SelectArchivedOperation extends Operation {
		public SelectArchivedOperation(Object oid) {
			super(oid);
		}

		protected Object execute(Object argument) throws Exception {
			DAOSupport dao = getObjectById();
			// Archived reads do a plain load and use getNewValueObject, which also records the new
			// value object on the operation, before filling it through assignFromDAOA.
			dao.load();
			DbObject vo = getNewValueObject();
			vo.assignFromDAOA(dao, this);			
			return vo;
		}
	}

	public class InsertOperation extends Operation {
		public InsertOperation(Object oid, DbObject vo) {
			super(oid, vo);
		}

		protected Object execute(Object argument) throws Exception {
			DAOSupport dao = getNewObject();
			// The new DAO is made persistent before the value object is validated and copied into
			// it.
			dao.persist(pm);
			DbObject vo = getValueObject();
			vo.validate();
			vo.assignToDAO(dao, this);
			return null;
		}
	}

	public class UpdateOperation extends Operation {
		public UpdateOperation(Object oid, DbObject vo) {
			super(oid, vo);
		}

		protected Object execute(Object argument) throws Exception {
			DAOSupport dao = getObjectById();
			// The stored object is loaded before the validated value object is copied over it.
			dao.load();
			DbObject vo = getValueObject();
			vo.validate();
			vo.assignToDAO(dao, this);
			return null;
		}
	}

	public class DeleteOperation extends Operation {
		public DeleteOperation(Object oid) {
			super(oid);
		}

		protected Object execute(Object argument) throws Exception {
			DAOSupport dao = getObjectById();
			dao.load();
			dao.delete();
			return null;
		}
	}
	
	public class DeleteArchivedOperation extends DeleteOperation {
		public DeleteArchivedOperation(Object oid) {
			// This adds no behavior and deletes exactly like DeleteOperation; the only difference
			// is the archived id that delete(int, int) passes in.
			super(oid);
		}
	}

	public abstract class ArchiveOperation extends Operation {
		
		private DbArchiveRequest request;

		public ArchiveOperation(Object oid, DbArchiveRequest request) {
			super(oid);
			this.request = request;
			// Validation runs in the constructor, before run, so any exception it throws comes
			// from building the operation.
			request.validate();
		}
		
		public DbArchiveRequest getRequest() {
			return request;
		}

		protected void setRequest(DbArchiveRequest request) {
			this.request = request;
		}
	}

	public abstract class Operation extends RdbmsOperation implements DbObject.DAOContext {
		private Object oid;
		private DAOSupport dao;
		private DbObject vo;

		protected Operation() {
			this(null, null);
		}

		protected Operation(Object oid) {
			this(oid, null);
		}

		protected Operation(Object oid, DbObject vo) {
			// The base and the persistence source are read from the enclosing type when the
			// operation is built, so an operation built before setBase carries a null base.
			super(Type.this.getBase(), Type.this.getPersistenceSource());
			this.oid = oid;
			this.vo = vo;
		}

		public Type getType() {
			return Type.this;
		}

		public RdbmsOperation getOperation() {
			return this;
		}

		public Object getObjectId() {
			return oid;
		}

		protected void setObjectId(Object oid) {
			this.oid = oid;
		}

		public DAOSupport getObject() {
			return dao;
		}

		protected void setObject(DAOSupport dao) {
			this.dao = dao;
		}

		public DbObject getValueObject() {
			return vo;
		}

		protected void setValueObject(DbObject vo) {
			this.vo = vo;
		}

		protected DAOSupport getObjectById() throws Exception {
			// The fetched DAO is also stored in the dao field, so getObject returns it to
			// DAOContext users during assignment.
			dao = (DAOSupport) pm.getObjectById(oid, false);
			return dao;
		}

		protected DAOSupport getNewObject() {
			dao = (DAOSupport) Type.this.newObject(oid);
			return dao;
		}

		protected DbObject getNewValueObject() {
			vo = (DbObject) Type.this.newValueObject();
			return vo;
		}
	}
	
	static Class classForName(String className) {
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
