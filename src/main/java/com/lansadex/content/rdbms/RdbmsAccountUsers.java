/*
 * Declares user-specific queries on top of the shared account lookups: user ids by folder, by
 * folder and role, all user ids, and one id by name.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Set;

public interface RdbmsAccountUsers
    extends RdbmsAccounts
{
    // -------------------------
    // type-specific operations
    // -------------------------
    public Set selectAccountUserIdsByFolderId(int folderId)
        throws DataException;

    public Set selectAccountUserIdsByFolderRoleIds(
            int folderId, int minRoleId)
        throws DataException;
    
    public Set selectAccountUserIds()
            throws DataException;
    
    public int selectAccountUserIdByName(String userName)
        throws DataException;
}
