/*
 * Concrete account for groups: a DbAccount whose directory item type is ACCOUNT_GROUP, with no
 * fields of its own.
 */
package com.lansadex.content.rdbms;

import com.lansadex.util.DeeplyCloneable;

public class DbAccountGroup extends DbAccount implements DeeplyCloneable {
    // base class
    // -------------------------------------------------------------------------
    public DbAccountGroup() {
        // Delegates with a directory id of -1, which still sets the type to ACCOUNT_GROUP through
        // the int constructor.
        this(-1);
    }

    public DbAccountGroup(final int directoryId) {
        super(directoryId, DbDirectoryItem.Types.ACCOUNT_GROUP);
    }

    public DbAccountGroup(final DbDirectoryItem directoryItem) {
        super(directoryItem);
    }

    // DbObject required implementation & via DbContentItem base class
    // -------------------------------------------------------------------------
    public void validate() throws IllegalArgumentException {
        // Unlike DbAccount, the VALIDATE test comes before super.validate(), so switching it off
        // skips the inherited checks too.
        if (!VALIDATE) {
            return;
        }

        super.validate(); // base version validates itself

        // ensure DbDirectoryItem info defaults correctly...
        if (directoryItem.itemType != DbDirectoryItem.Types.ACCOUNT_GROUP) {
            throw new IllegalArgumentException("directoryItem.itemType != DbDirectoryItem.Types.ACCOUNT_GROUP: this=" + this);
        }
    }
}
