package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;
import com.lansadex.content.rdbms.DbAccount;
import com.lansadex.content.rdbms.DbAccountGroup;
import com.lansadex.content.rdbms.DbAccountUser;

/**
 * Missing Account Name error
 */

public class    DataMissingAccountNameException
    extends     DataInvalidAccountException
{
    /**
     * Constructor.
     *
     * @param   debugMessage      Debugging message.  While the user will never see this,
     *                            it is included to help the developer determine the
     *                            error's cause.
     * @param   accountInfo         Info about the account (e.g., ID)
     */
    public  DataMissingAccountNameException  (final String         debugMessage,
                                              final String     accountInfo)
    {
        super(debugMessage, "DataMissingAccountName",
            ContentException.createParams(accountInfo));
    }

    /**
     * Constructor that takes an account
     *
     * @param strDebugMessage Debugging message
     * @param account the account with the missing name
     */
    public  DataMissingAccountNameException (final String         strDebugMessage,
                                             final DbAccount           account)
    {
        super(strDebugMessage, "DataMissingAccountName",
            ContentException.createParams(getAccountTypeString(account)));
    }

    /**
     * Describes the account's kind for the message, because the account has no name to show.
     */
    private static String getAccountTypeString(DbAccount account)
    {
        // Any other account subclass, and null, gives "unknown".
        String      result = "unknown";

        if (account instanceof DbAccountUser) {
            result = "user";
        } else if (account instanceof DbAccountGroup) {
            result = "group";
        }

        return result;
    }

    /**
     *
     * @param strDebugMessage Debugging message
     * @param strLabelTag     Unique label/tag for the reason.
     * @param strParams       Replacement parameters for the reason.
     */
    public  DataMissingAccountNameException (final String           strDebugMessage,
                                             final String       strLabelTag,
                                             final String[]           strParams)
    {
        super(strDebugMessage, strLabelTag, strParams);
    }
}
