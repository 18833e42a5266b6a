/*
 * Adds lookups of an account id or account object by domain id and account id to the directory
 * content operations.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

public interface RdbmsAccounts
    extends RdbmsDirectoryContent
{
    public int selectAccountIdByDomainId(int domainId, int accountId)
        throws DataException;
    
    public DbAccount selectAccountByDomainId(int domainId, int accountId)
        throws DataException;
}
