/*
 * Answers group-account questions on top of Accounts: which groups hold security entries in a
 * folder, which groups an account belongs to, and whether a group contains a user. Directory ids
 * and portal domain account ids are two separate id spaces. Membership is looked up through the
 * portal services from getApi(), and GroupDAO queries map the results back to directory ids. The
 * factory methods tie the generic directory code to GroupDAO and DbAccountGroup.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccount;
import com.lansadex.content.rdbms.DbAccountGroup;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsAccountGroups;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.GroupDAO;
import com.lansadex.content.rdbms.dao.UserDAO;
import com.lansadex.content.util.portal.PT_CLASSIDS;
import com.lansadex.content.util.portal.PortalId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AccountGroups 
	extends Accounts 
	implements RdbmsAccountGroups {

	private final static Log log = LogFactory.getLog(AccountGroups.class);

  /**
   * Hides the field of the same name in Accounts, so this class caches the GroupDAO class
   * separately for its own queries.
   */
  static Class groupDaoClass;
  
	// 6 is the group directory type
	public int getDirectoryType() {
        return DbDirectoryItem.Types.ACCOUNT_GROUP;
    }
    
	public DirectoryContentDAO newDirectoryObject(int id) {
        return new GroupDAO(id);
    }

 	public DbDirectoryContent newDirectoryValue() {
        return new DbAccountGroup();
    }
    
	public Set selectAccountGroupIdsByFolderId(final int folderId) 
		throws DataException {
		
		// Returns the account ids of security entries on the folder whose account is a group; the
		// declared account variable joins each entry to its AccountDAO, and the argument order
		// must match the parameter list.
		return selectAccountIdsByCriteria(
			"contentId == folderId && account.directoryItem.type == typeId && account.id == accountId",
			"int folderId, int typeId",
			new Object[]{ new Integer(folderId), new Integer(6) });
	}

	public Set selectAccountGroupIdsByFolderRoleIds(final int folderId, final int roleId) 
		throws DataException {
		
		// The same query, narrowed to entries with the given role.
		return selectAccountIdsByCriteria(
			"contentId == folderId && this.roleId == roleId && account.directoryItem.type == typeId && account.id == accountId",
			"int folderId, int roleId, int typeId",
			new Object[]{ new Integer(folderId), new Integer(roleId), new Integer(6) });
	}
	
	//The ids of all groups that a particular account belongs to.
	public Set selectGroupIds(final int userId)
		throws DataException {

		Set groupIds = new HashSet();
		
		// Loads the account through select, which must yield a DbAccount; the portal id is keyed
		// by its domain account id, with the class id picked by whether the account itself is a
		// group.
		DbAccount userAccount = (DbAccount)select (userId);

		// portal class id 2 for group accounts, 1 for user accounts
		PortalId portalId = new PortalId();
		portalId.classId = (userAccount.directoryItem.itemType == DbDirectoryItem.Types.ACCOUNT_GROUP) ? PT_CLASSIDS.PT_USERGROUP_ID : PT_CLASSIDS.PT_USER_ID;
		portalId.objectId = userAccount.domainAccountId;
	
		groupIds.addAll(selectGroupIds(portalId));
		
		return groupIds;
	
	}

	//Given a user portalid, the ids of all groups that he belongs to.
	public Set selectGroupIds(final PortalId portalId) 
		throws DataException {
		
		Set portalGroupIds = getApi().getPortalGroups().selectGroupIds(portalId);
		
		// A null or empty portal result returns an empty set before any query is built.
		if (portalGroupIds == null || portalGroupIds.isEmpty()) {
			
			return new HashSet();

		} else {

			if (log.isDebugEnabled()) { 
				log.debug("portal group ids for portal id " 
							+ portalId 
							+ " is " + portalGroupIds);
			}
			
			return (Set) new Type.Operation() {
        
        		protected Object execute(Object arguments)
            		throws Exception {
        
        			// Finds the groups whose domainAccountId is in the portal's collection,
        			// turning portal ids back into directory ids; portal ids with no matching
        			// GroupDAO are dropped.
        			javax.jdo.Query query = pm.newQuery(groupDaoClass == null
						? (groupDaoClass = loadClass("com.lansadex.content.rdbms.dao.GroupDAO"))
						: groupDaoClass);
        		
                    query.declareImports("import java.util.Collection;");
        			query.declareParameters("java.util.Collection portalGroupIds");
                    query.setFilter("portalGroupIds.contains(domainAccountId)");

        			Collection results = (Collection)query.execute(portalGroupIds);
        		
                    Set groupIdSet = new HashSet();
        		
                    Iterator iterator = results.iterator();

                    while (iterator.hasNext()) {
            
                        GroupDAO groupDAO = (GroupDAO)iterator.next();

                        groupIdSet.add(new Integer(groupDAO.getId()));
                    }

                    return groupIdSet;
        		}
        	
	        }.run(null);
		}
	}

 	public boolean groupHasUser(final int groupId, final int userId) 
 		throws DataException {
 		Type.Operation operation = new Type.Operation() {

 			protected Object execute(Object arg)
 				throws Exception {

 				// Both lookups pass validate false; the operation returns the pair {group domain
 				// id, user domain id} so the portal check can run outside it.
 				GroupDAO groupDAO = (GroupDAO) pm.getObjectById(new DirectoryContentDAO.Id(groupId), false);
 				if(AccountGroups.log.isTraceEnabled()){
 					AccountGroups.log.trace("groupHasUser: found group " + groupDAO);
 				}
 				UserDAO userDAO =  (UserDAO) pm.getObjectById(new DirectoryContentDAO.Id(userId), false);

                 if(AccountGroups.log.isTraceEnabled()){
 					AccountGroups.log.trace("groupHasUser: found user " + userDAO);
 				}
 				int[] results = {groupDAO.getDomainAccountId(), userDAO.getDomainAccountId()};
 				
 			 	return results;
 		}
 			
 		};
 		int[] results = (int[]) operation.run(null);
 		// should test to see if it is on the cached portal groups list
 		//	if not on list then how can it be on the cached account list
 		Set userIdSet = getApi().getPortalUsers().getPortalUserIdsByGroup(results[0]);
 		for (Iterator iter = userIdSet.iterator(); iter.hasNext();) {
			Integer id = (Integer) iter.next();
			if (id.intValue() == results[1]){
				return true;
			}
		}
 		return false;
 	}
	public Set selectAccountGroupIds() 
		throws DataException {

		// Every directory id of group type, with no folder filter.
		return getApi().getDirectory().selectDirectoryIdsByType(DbDirectoryItem.Types.ACCOUNT_GROUP);
	}
	public int selectAccountGroupIdByName(String name) 
		throws DataException {
			// Names are resolved only within the security folder.
			return getApi().getDirectory().selectDirectoryIdByName(RdbmsApi.SystemIds.SECURITY_FOLDER, DbDirectoryItem.Types.ACCOUNT_GROUP, name);
		}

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
