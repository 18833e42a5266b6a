/*
 * Reports a migration failure as a ServiceException, carrying only an optional description.
 */
package com.lansadex.content.service.om;

import com.lansadex.remote.ServiceException;

/**
 * Object Migration Exception
 */

public class ObjectMigrationException extends ServiceException {

    public ObjectMigrationException() {
        super();
    } // ObjectMigrationException()

    public ObjectMigrationException(String desc) {
        super(desc);
    } // ObjectMigrationException(String)

} // class ObjectMigrationException
