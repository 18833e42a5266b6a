/*
 * Not-found error for an archived item looked up by id and version, with the reason key
 * "DataArchivedItemIdNotFound".
 */
package com.lansadex.content.data.error;

public class DataArchivedItemIdNotFoundException extends DataItemIdVersionNotFoundException {

    public DataArchivedItemIdNotFoundException(final int id, final int version) {
        super(id, version, "DataArchivedItemIdNotFound");
    }
}
