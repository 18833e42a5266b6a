package com.lansadex.content.data.error;

import com.lansadex.content.rdbms.DbEditLockType;
import com.lansadex.content.rdbms.DbEditLocksConflict;

/**
 * Item locked detailed exception
 */
public class    DataLockedException
    extends     DataEditException
{
    /**
     * Constructor with a TAG reason and no parameters.
     *
     * @param strTag        Reason tag.
     */
    public  DataLockedException (final String strTag)
    {
        super(null, strTag, null);
    }

    /**
     * Constructor with a TAG reason and parameters.
     *
     * @param strTag        A string tag that will be distinct across all
     *                      errors generated in the content api.
     * @param  params       parameters for the error message.
     *
     */
    public  DataLockedException (final    String       strTag,
                                 final    String[]         params)
    {
        super(null,strTag,params);
    }

    /**
     * Constructor.  The reason and its parameters are derived from the
     * details of the lock conflict.
     *
     * @param   conflict    Details of lock conflict.
     */
    public  DataLockedException (final DbEditLocksConflict      conflict)
    {
        // The debug message embeds the conflict's string form; the reason tag and parameters are
        // set below by assigning the inherited fields.
        super(("conflict=" + conflict), null, null);

        DbEditLocksConflict.Details       conflictRequest     = conflict.request;
        DbEditLocksConflict.Details       conflictExisting    = conflict.existing;

        final int         requestUserId           = conflictRequest.locks.userId;
        final int         requestItemId           = conflictRequest.edited.id;
        final String      requestItemName         = conflictRequest.edited.name;
        final DbEditLockType   requestItemEditLock = conflictRequest.edited.lock;
        final int         requestLockItemId       = conflictRequest.locked.id;
        final String      requestLockItemName     = conflictRequest.locked.name;

        // An existing side with no locks gives -1, which never matches a positive requesting user.
        final int         existingUserId          = (conflictExisting.locks == null) ? -1 : conflictExisting.locks.userId;
        final String      existingItemUser        = conflictExisting.user;
        final int         existingItemId          = conflictExisting.edited.id;
        final String      existingItemName        = conflictExisting.edited.name;
        final DbEditLockType   existingItemEditLock = conflictExisting.edited.lock;

        // The parameter order is request item, locked item, existing item, existing user, and it
        // is shared by every tag built below.
        params = new String[]{  requestItemName, requestLockItemName,
                                existingItemName, existingItemUser };

        // check if the user is locking his own stuff; if so, we want a different message (and leave here)
        if ( (requestItemId == existingItemId) && (requestItemEditLock == DbEditLockType.EDIT) && (existingItemEditLock == DbEditLockType.EDIT) &&
             (requestUserId > 0) && (requestUserId == existingUserId) )
        {
            // Same item, both locks EDIT, and the same positive user: the user's own earlier edit
            // holds the lock.
            reason = "DataLockedSelf";
            return;
        }

        // build the reason tag from its parts
        String  meth = "DataLockedObject";
        String  the  = "";
        String  subj = ".Items";
        // The ".User" suffix appears only when the holder is known; subj is cleared whenever a
        // name the message would need is null.
        String  who  = ((existingItemUser == null) ? "" : ".User");
        if (requestItemName    == null) {
            subj = "";
        }

        // if the requesting and locked item are different, modify appropriately
        if (requestLockItemId != requestItemId) {
            meth = "DataLockedComponent";
            if (requestLockItemName == null) {
                subj = "";
            }
        }
        // if the existing edited item is not the locked item, show the locking item reference...
        if ((existingItemId == -1) || (existingItemId != requestLockItemId)) {
            the = "Reference";
            if (requestLockItemName == null) {
                subj = "";
            }
        }
        reason = meth + the + subj + who;
    }
}
