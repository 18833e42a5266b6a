/*
 * Base for the account lookups that AccountGroups and AccountUsers share. Each query runs inside a
 * Type.Operation whose execute builds a JDO query against a DAO class, loaded once and cached in a
 * static field; run(null) returns the result. The domain-id lookups map a portal account id to its
 * directory account. selectAccountIdsByCriteria lets subclasses filter security entries with their
 * own JDO filter strings.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbAccount;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsAccounts;
import com.lansadex.content.rdbms.dao.AccountDAO;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.SecurityEntryDAO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Accounts 
	extends DirectoryContent 
	implements RdbmsAccounts {

	private final static Log log = LogFactory.getLog(Accounts.class);
    static Class groupDaoClass;
    static Class userDaoClass;
    static Class securityEntryDaoClass;
    
    /**
     * Accounts is not tied to one directory type, so these throw UnsupportedOperationException and
     * subclasses must override all three.
     */
    public int getDirectoryType() { throw new UnsupportedOperationException (); }

 	public DbDirectoryContent newDirectoryValue() { throw new UnsupportedOperationException (); }

    public DirectoryContentDAO newDirectoryObject(int id) { throw new UnsupportedOperationException (); }
    
    // accountType 6 is a group, 5 is a user
    public int selectAccountIdByDomainId(final int domainAccountId, final int accountType) 
		throws DataException {
		
		// execute either returns a boxed directory id or throws DataNotFoundException; run's
		// result is unboxed here.
		return 
			((Integer) new Type.Operation() {
			
				protected Object execute(Object arguments)
					throws Exception {
			
					javax.jdo.Query query = null;
			
					// Only the group and user types get a query; any other type leaves query null
					// and ends in DataNotFoundException.
					if (accountType == DbDirectoryItem.Types.ACCOUNT_GROUP) {

				        query = pm.newQuery(groupDaoClass == null
										? (groupDaoClass = loadClass("com.lansadex.content.rdbms.dao.GroupDAO"))
                                        : groupDaoClass);
					} else if (accountType == DbDirectoryItem.Types.ACCOUNT_USER) {

				        query = pm.newQuery(userDaoClass == null
										? (userDaoClass = loadClass("com.lansadex.content.rdbms.dao.UserDAO"))
                                        : userDaoClass);
					}
			
					if (query != null) {

                        query.declareParameters("int domainAccountId");
                        query.setFilter("this.domainAccountId == domainAccountId");
			
						Collection results = (Collection)query.execute(new Integer(domainAccountId));
			
						// If several DAOs share the domain id, the first one the query returns is
						// used.
						if (results.size() > 0) {
			
							AccountDAO accountDAO = (AccountDAO)results.iterator().next();
			
							return new Integer(accountDAO.getId());
						}
					}
			
					// Also reached when nothing matches; the domain id and type travel as message
					// arguments.
					throw new DataNotFoundException(
						"account id not found for portal account",
						new String[] { String.valueOf(domainAccountId), String.valueOf(accountType) });
				}
			
			}.run(null)).intValue();
	}
	
	public DbAccount selectAccountByDomainId(final int domainAccountId, final int accountType)
		throws DataException {

		return
			(DbAccount) new Type.Operation() {
			
				protected Object execute(Object arguments)
					throws Exception {
			
					javax.jdo.Query query = null;
			
					if (accountType == DbDirectoryItem.Types.ACCOUNT_GROUP) {

				        query = pm.newQuery(groupDaoClass == null
										? (groupDaoClass = loadClass("com.lansadex.content.rdbms.dao.GroupDAO"))
                                        : groupDaoClass);

					} else if (accountType == DbDirectoryItem.Types.ACCOUNT_USER) {

				        query = pm.newQuery(userDaoClass == null
										? (userDaoClass = loadClass("com.lansadex.content.rdbms.dao.UserDAO"))
                                        : userDaoClass);
					}
			
					if (query != null) {

                        query.declareParameters("int domainAccountId");
                        query.setFilter("this.domainAccountId == domainAccountId");
			
						Collection results = (Collection)query.execute(new Integer(domainAccountId));
			
						if (results.size() > 0) {
			
							AccountDAO accountDAO = (AccountDAO)results.iterator().next();
			
							// Unlike selectAccountIdByDomainId, the DAO is turned into a full
							// DbAccount through load, which is given the running operation.
							return Accounts.this.load(accountDAO, this);
						}
					}
			
					throw new DataNotFoundException(
						"account id not found for portal account",
						new String[] { String.valueOf(domainAccountId), String.valueOf(accountType) });
				}
			
			}.run(null);
	}

    protected Set selectAccountIdsByCriteria(
    		final String queryFilter, 
    		final String params,
    		final Object[] args) 
    	throws DataException {
    	
		return (Set) new Type.Operation() {

			protected Object execute(Object arguments)
				throws Exception {
		
                // Queries security entries with a declared AccountDAO variable named account, so
                // callers' filters can join an entry to its account; args must follow the order
                // given in params.
                javax.jdo.Query query = pm.newQuery(securityEntryDaoClass == null
								? (securityEntryDaoClass = loadClass("com.lansadex.content.rdbms.dao.SecurityEntryDAO"))
                                : securityEntryDaoClass);
		
				query.declareParameters(params);
				query.declareVariables("AccountDAO account");
				query.setFilter(queryFilter);
		
				Collection results = (Collection)query.executeWithArray(args);
		
				HashSet accountSet = new HashSet();
		
				Iterator iterator = results.iterator();
		
				while (iterator.hasNext()) {
		
					SecurityEntryDAO securityEntryDAO = (SecurityEntryDAO)iterator.next();
		
					// Duplicates across entries collapse in the set, which holds Integer account
					// ids.
					accountSet.add(new Integer(securityEntryDAO.getAccountId()));
				}
		
				return accountSet;
			}
		
		}.run(null);
	}

	/**
	 * Rethrows a missing DAO class as NoClassDefFoundError with the original message.
	 */
	static Class loadClass(String className) {
		Class klass = null;
	
		try {
			klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	
		return klass; 
	}
}
