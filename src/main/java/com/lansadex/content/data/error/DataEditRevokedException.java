package com.lansadex.content.data.error;

import java.util.Date;

/**
 * Item not in edit mode because it was revoked.
 */
public class    DataEditRevokedException
    extends     DataNotEditingException
{
    /**
     * Constructor for specific locks
     *
     * @param   itemName    Name of the item whose edit lock was revoked.
     * @param   userName    User revoking
     * @param   date        Date revoked
     */
    public  DataEditRevokedException    (final String   itemName,
                                         String         userName,
                                         final Date     date)
    {
        // The parameters are built before the empty user name is turned into null, so an empty
        // name still reaches the message as an empty string.
        super(null, "DataEditRevoked", new String[] { itemName, userName });
        // An empty user name is treated as absent, so getRevokedUser returns null and no ".User"
        // suffix is added.
        if ((userName != null) && (userName.length() == 0)) {
            userName = null;
        }
        this.revokedName = userName;
        this.revokedTime = date;
        if ((itemName != null) && (itemName.length() > 0)) {
            // The suffixes extend the inherited reason tag: for example, a named item plus a user
            // gives "DataEditRevoked.Item.User", and the resources need a key for each
            // combination.
            reason += ".Item";
        }
        if (userName != null) {
            reason += ".User";
        }
    }

    /**
     * Get revoked user
     *
     * @return  the username/account string
     */
    public String   getRevokedUser  ()
    {
        return revokedName;
    }

    /**
     * Get revoked date
     *
     * @return  the date/time of revocation
     */
    public Date     getRevokedTime  ()
    {
        return revokedTime;
    }

    private final String    revokedName;
    private final Date      revokedTime;
}
