/*
 * Declares group-specific queries on top of the shared account lookups: group ids by folder, by
 * folder and role, by member account or portal id, and by name, plus a membership test.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.portal.PortalId;

import java.util.Set;

public interface RdbmsAccountGroups
    extends RdbmsAccounts
{
    // -------------------------
    // type-specific operations
    // -------------------------
    public Set selectAccountGroupIdsByFolderId(int folderId)
        throws DataException;

    public Set selectAccountGroupIdsByFolderRoleIds(
            int folderId, int minRoleId)
        throws DataException;
    
    public Set selectGroupIds(int accountId)
        throws DataException;
    
    /**
     * Overload of selectGroupIds keyed by a PortalId instead of an int account id.
     */
    public Set selectGroupIds(PortalId pid)
        throws DataException;
    
    public boolean groupHasUser(int groupId, int userId)
        throws DataException;
    
    public Set selectAccountGroupIds()
            throws DataException;
    
    public int selectAccountGroupIdByName(String groupName)
        throws DataException;
}
