package com.lansadex.content.data.error;

import com.lansadex.content.ContentException;

/**
 * Editing items assigned to another user exception
 *
 */
public class    DataEditPermissionDeniedWorkflowException
    extends     DataEditException
{
    /**
     * First variation of constructor.
     *
     * @param   strDebugMessage  Debugging message.  While the user will never see this,
     *                          it is included to help the developer determine the
     *                          error's cause.
     * @param   strUserName     Logged-in user's name.
     * @param   itemName        Name of OME item.
     * @param   assignedName        Name of the user to whom the item is assigned.
     */
    public  DataEditPermissionDeniedWorkflowException   (final String   strDebugMessage,
                                                         final String   strUserName,
                                                         final String          itemName,
                                                         final String        assignedName)
    {
        // The parameter order is user, item, assignee, and the resource text's placeholders depend
        // on it.
        super(strDebugMessage, "DataEditPermissionDeniedWorkflow",
            ContentException.createParams(strUserName, itemName, assignedName));
        // The values are also kept as fields so that callers can read them without parsing the
        // message; a null argument overwrites the empty-string default.
        this.itemName     = itemName;
        this.accountName  = strUserName;
        this.assignedName = assignedName;
    }

    /**
     * Gets the item's name.
     *
     * @return  Item's name.
     */
    public String   getItemName ()
    {
        return itemName;
    }

    /**
     * Gets the user assigned name.
     *
     * @return  User assigned name.
     */
    public String   getAssignedName ()
    {
        return assignedName;
    }

    /**
     * Gets the user's name.
     *
     * @return  User's name.
     */
    public String   getAccountName ()
    {
        return accountName;
    }

    /**
     * The empty defaults are always replaced by the constructor, possibly with null.
     */
    String  itemName     = "";
    String  accountName  = "";
    String  assignedName = "";
}
