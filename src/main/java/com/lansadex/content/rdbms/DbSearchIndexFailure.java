package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.SearchIndexFailureDAO;

/**
 * Internal representation of a search index failure.
 * Usage rules:
 *   All data members public.
 *   May be subclassed to define additional data members.
 */
public class DbSearchIndexFailure extends DbObject {
	
	/**
	 * id and type are only read from the DAO, never written to it; only action is persisted.
	 */
	public String id;
	public String type;
	public int action;
	
	/**
	 * Package-access method implemented by subclasses to persist DbObjects.
	 * @param daoObject DAO-specific object
	 * @param ctx DAO-specific op context (eg DbSession)
	 */
	public void assignToDAO(Object daoObject, DAOContext ctx) throws Exception {
		SearchIndexFailureDAO daoInstance = (SearchIndexFailureDAO) daoObject;
		daoInstance.setAction(action);		
	}
	
	/**
	 * Package-access method implemented by subclasses to retrieve persisted DbObjects.
	 * @param daoObject DAO-specific object
	 * @param ctx DAO-specific op context (eg DbSession)
	 */
	public void assignFromDAO(Object daoObject, DAOContext ctx) throws Exception {
		SearchIndexFailureDAO daoInstance = (SearchIndexFailureDAO) daoObject;
		id = daoInstance.getId();
		type = daoInstance.getType();
		action = daoInstance.getAction();
	}
	
	/**
	 * True only when both id and type are non-null; action does not count.
	 */
	public boolean isValid(){
		boolean isValid = false;
		if(id != null && type != null)
			return true;

		return isValid;
	}
	
	/**
	 * Tests "this" for validity.
	 * @throws IllegalArgumentException on invalid object.
	 */
	public void validate() throws IllegalArgumentException {
		// Mirrors isValid() but throws, naming the first null field.
		if (!VALIDATE) return;

		if(id == null) throw new IllegalArgumentException("id == null: this=" + this);
		if(type == null) throw new IllegalArgumentException("type == null: this=" + this);
		super.validate();
	}

				/**
	 * Tests a passed DbObject for equality with "this".
	 * Note that the "this" object has not been modified--do not check for changes.
	 * @param o to compare with "this"
	 * @throws IllegalArgumentException on invalid object.
	 */
	public void validate(DbObject o) throws IllegalArgumentException {
		super.validate(o);
		DbSearchIndexFailure expected = (DbSearchIndexFailure) o;

		if (!equal(id, expected.id)) throw new IllegalArgumentException("id != expected.id: this=" + this + ", expected=" + expected);
		// The message names contentIds, although the check is on type.
		if (!equal(type, expected.type)) throw new IllegalArgumentException("contentIds != expected.contentIds: this=" + this + ", expected=" + expected);
		if (action != expected.action) throw new IllegalArgumentException("action != expected.action: this=" + this + ", expected=" + expected);
	}
}
