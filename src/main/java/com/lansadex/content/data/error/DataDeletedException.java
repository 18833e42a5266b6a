/*
 * Not-found error for a deleted item, using the fixed reason key "DataDeleted".
 */
package com.lansadex.content.data.error;

public class DataDeletedException extends DataNotFoundException {

    public DataDeletedException() {
        super(null, "DataDeleted", null);
    }
}
