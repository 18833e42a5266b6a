/*
 * Account-access error whose account-name constructor fixes the reason key to
 * "DataAccountAccessPermission" and uses the account name as its only message parameter.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

public class DataAccountAccessPermissionException extends DataAccountAccessException
{
    public DataAccountAccessPermissionException(String debugMessage, String accountName)
    {
        super(debugMessage, "DataAccountAccessPermission", ContentException.createParams(accountName));
    }
    /**
     * Lets a caller or subclass supply its own reason key and parameters.
     */
    public DataAccountAccessPermissionException(String debugMessage, String reason, String [] params)
    {
        super(debugMessage, reason, params);
    }
}
