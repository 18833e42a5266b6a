/*
 * Edit error raised for deleting an archived version, with the reason key
 * "DataDeleteArchivedVersion" and no parameters.
 */
package com.lansadex.content.data.error;

import com.lansadex.content.data.Editable;

public class DataDeleteArchivedVersionException extends DataEditException {

    public DataDeleteArchivedVersionException(final Editable item) {
        super(null, "DataDeleteArchivedVersion", null);
    }

}
