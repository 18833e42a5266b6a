/*
 * Supplies the user-account side of Accounts: the directory type, the UserDAO and DbAccountUser
 * factories, and lookups of user ids by folder security entries, by role, by name and across the
 * whole directory.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsAccountUsers;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.UserDAO;

import java.util.Set;

public final class AccountUsers 
	extends Accounts 
	implements RdbmsAccountUsers {
	
	// 5 is the user directory type
	public int getDirectoryType() {
        return DbDirectoryItem.Types.ACCOUNT_USER;
    }
    
	public DirectoryContentDAO newDirectoryObject(int id) {
        return new UserDAO(id);
    }
    
 	public DbDirectoryContent newDirectoryValue() {
        return new DbAccountUser();
    }
    
	public Set selectAccountUserIdsByFolderId(final int folderId)
		throws DataException {
		
		// Returns account ids from security entries on the folder whose joined account has user
		// type; the literal 5 must stay in step with getDirectoryType.
		return selectAccountIdsByCriteria(
			"contentId == folderId && account.directoryItem.type == typeId && account.id == accountId",
			"int folderId, int typeId",
			new Object[]{ new Integer(folderId), new Integer(5) });
	}

	public Set selectAccountUserIdsByFolderRoleIds(final int folderId, final int roleId) 
		throws DataException {
		
		// Adds the role to the filter; the arguments follow the order declared in the parameter
		// string.
		return selectAccountIdsByCriteria(
			"contentId == folderId && this.roleId == roleId && account.directoryItem.type == typeId && account.id == accountId",
			"int folderId, int roleId, int typeId",
			new Object[]{ new Integer(folderId), new Integer(roleId), new Integer(5) });
	}
	
	public Set selectAccountUserIds() 
		throws DataException {

		// Every user directory id, whatever folder holds it.
		return getApi().getDirectory().selectDirectoryIdsByType(DbDirectoryItem.Types.ACCOUNT_USER);
	}
	
	public int selectAccountUserIdByName(String name) 
		throws DataException {
			// Same lookup as for groups, with the user type.
			return getApi().getDirectory().selectDirectoryIdByName(RdbmsApi.SystemIds.SECURITY_FOLDER, DbDirectoryItem.Types.ACCOUNT_USER, name);
		}

}
