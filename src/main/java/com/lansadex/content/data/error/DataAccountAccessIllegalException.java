/*
 * Account-access error whose account-name constructor fixes the reason key to
 * "DataAccountAccessIllegal" and uses the account name as its only message parameter.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

public class DataAccountAccessIllegalException extends DataAccountAccessException
{
    public DataAccountAccessIllegalException(String debugMessage, String accountName)
    {
        super(debugMessage, "DataAccountAccessIllegal", ContentException.createParams(accountName));
    }
    /**
     * Lets a caller or subclass supply its own reason key and parameters.
     */
    public DataAccountAccessIllegalException(String debugMessage, String reason, String [] params)
    {
        super(debugMessage, reason, params);
    }
}
