/*
 * Wraps a document-repository failure as a DataException. The repository message becomes the debug
 * message and the error code is built into the reason key.
 */
package com.lansadex.content.data.error;

import com.lansadex.dr.RepositoryErrors;
import com.lansadex.dr.RepositoryException;
import com.lansadex.dr.RepositoryIOException;

public class DataDocumentRepositoryException extends DataException {

    public DataDocumentRepositoryException(final RepositoryException cause) {
        // TODO: find a default debugMessage for DR exceptions
        super(cause == null ? null : cause.getMessage(), getKey(cause), null);
    }

    /**
     * Unwraps the repository exception carried by the I/O exception and delegates to the other
     * constructor.
     */
    public DataDocumentRepositoryException(final RepositoryIOException cause) {
        this(cause.getRepositoryException());
    }

    /**
     * Appends the numeric error code to a fixed prefix, so code 5 gives
     * "DataDocumentRepositoryError5". A null cause uses RepositoryErrors.UNKNOWN instead.
     */
    private static String getKey(final RepositoryException cause) {
        final int error = cause == null ? RepositoryErrors.UNKNOWN : cause.getError();
        return new StringBuffer().append("DataDocumentRepositoryError").append(error).toString();
    }
}
