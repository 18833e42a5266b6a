/*
 * Adds queries returning collections of configurations selected by portlet id or by community id
 * to the directory content operations.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Collection;

public interface RdbmsCommPortletConfigs
    extends RdbmsDirectoryContent
{
    public Collection selectByPortletId(int portletId)
        throws DataException;
    
    public Collection selectByCommunityId(int communityId)
        throws DataException;
    
}
