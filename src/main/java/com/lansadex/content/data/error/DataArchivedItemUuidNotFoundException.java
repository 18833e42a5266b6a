/*
 * Not-found error for an archived item looked up by UUID.
 */
package com.lansadex.content.data.error;

public class DataArchivedItemUuidNotFoundException extends DataItemUuidNotFoundException {

    public DataArchivedItemUuidNotFoundException(final String uuid) {
        super(uuid);
        // Replaces the reason inherited from the parent constructor with
        // "DataArchivedItemUuidNotFound" after that constructor has run.
        this.reason = "DataArchivedItemUuidNotFound";
    }
}
