/*
 * Directory content for account roles, fixed to item type ACCOUNT_ROLE and the security system
 * folder; it has no fields of its own.
 */
package com.lansadex.content.rdbms;

public class DbAccountRole extends DbDirectoryContent {
    // base class
    // -------------------------------------------------------------------------
    public DbAccountRole() {
        // Type and folder are written straight onto the inherited directoryItem; the constructor
        // taking an item sets neither, so validate() rejects such an item unless it already has
        // this type and folder.
        directoryItem.itemType = DbDirectoryItem.Types.ACCOUNT_ROLE;
        directoryItem.folderId = RdbmsApi.SystemIds.SECURITY_FOLDER;
    }
    public DbAccountRole(final DbDirectoryItem directoryItem) {
        super(directoryItem);
    }

    // DbObject required implementation & via DbContentItem base class
    // -------------------------------------------------------------------------
    public void validate() throws IllegalArgumentException {
        if (!VALIDATE) {
            return;
        }

        super.validate(); // base version validates itself

        if (directoryItem.itemType != DbDirectoryItem.Types.ACCOUNT_ROLE) {
            throw new IllegalArgumentException("directoryItem.itemType != DbDirectoryItem.Types.ACCOUNT_ROLE: this=" + this);
        }
        // Compared to the folder the constructor sets.
        if (directoryItem.folderId != RdbmsApi.SystemIds.SECURITY_FOLDER) {
            throw new IllegalArgumentException("directoryItem.folderId != RdbmsApi.SystemIds.SECURITY_FOLDER: this=" + this);
        }
    }
}
