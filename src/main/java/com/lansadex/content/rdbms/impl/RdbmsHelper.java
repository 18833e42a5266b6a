/*
 * Converts any throwable from the persistence, DAO, repository or I/O layers into a checked
 * DataException. The type checks run in a fixed order, and the first match decides the result. The
 * DAO duplicate exceptions are mapped to specific exceptions that carry type name, property or
 * entry and index. After these, the vendor's generic duplicate-row test runs, then the repository
 * and I/O checks. Anything unmatched becomes a DataDatabaseException. Every mapped result except
 * DataIOException's inner exception keeps the original throwable as its cause.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.data.error.DataArchivedItemIdNotFoundException;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataDocumentRepositoryException;
import com.lansadex.content.data.error.DataDuplicateEnumerationEntryIdException;
import com.lansadex.content.data.error.DataDuplicateEnumerationEntryValueException;
import com.lansadex.content.data.error.DataDuplicateItemException;
import com.lansadex.content.data.error.DataDuplicatePropertyCanonicalNameException;
import com.lansadex.content.data.error.DataDuplicatePropertyIdException;
import com.lansadex.content.data.error.DataDuplicatePropertyNameException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.data.error.DataIOException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.dao.ContentTypeDAO;
import com.lansadex.content.rdbms.dao.DAOArchivedId;
import com.lansadex.content.rdbms.dao.DAOId;
import com.lansadex.content.rdbms.dao.EnumDAO;
import com.lansadex.dr.RepositoryException;
import com.lansadex.dr.RepositoryIOException;

import java.io.IOException;

import javax.jdo.JDOException;
import javax.jdo.JDOObjectNotFoundException;

/**
 * Utility class intended to be used by modules in this package
 */

public final class RdbmsHelper {

    /**
     * Evaluates the exception and yields a checked DataException
     */

    public static DataException evaluate(Vendor vendor, Throwable t) {

        // nothing to do if already data

        if  (t instanceof DataException) {
            // Returned unchanged, so passing an already converted exception through again adds no
            // wrapping.
            return (DataException)t;
        }

        // JDO specific exceptions

        if (t instanceof JDOObjectNotFoundException) {
            DataException de;
            JDOException jdoe = (JDOException)t;
            // The failed object of a not-found error is an object id, and its class chooses the
            // exception.
            Object oid = jdoe.getFailedObject();
            // An archived id carries both id and version, and both are passed to the archived
            // not-found exception.
            if (oid instanceof DAOArchivedId) {
                DAOArchivedId obj = (DAOArchivedId)oid;
                de = new DataArchivedItemIdNotFoundException(obj.id, obj.version);
            } else if (oid instanceof DAOId) {
                de = new DataItemIdNotFoundException(((DAOId)oid).id);
            } else {
                de = new DataNotFoundException(t.toString());
            }
            // de is typed as the base class, so the cause is set on its own line instead of
            // chaining and casting as the other branches do.
            de.setCause(t);
            return de;
        }

        // unique constraint violations

        if  (t instanceof ContentTypeDAO.DuplicatePropertyNameException) {
            // The DAO exception's type name, property name and index are copied into the data
            // exception.
            ContentTypeDAO.DuplicatePropertyNameException ex = (ContentTypeDAO.DuplicatePropertyNameException)t;
            return (DataException)new DataDuplicatePropertyNameException(ex.getTypeName(), ex.getPropertyName(), ex.getIndex()
            ).setCause(t);
        }

        if  (t instanceof ContentTypeDAO.DuplicatePropertyIdException) {
            ContentTypeDAO.DuplicatePropertyIdException ex = (ContentTypeDAO.DuplicatePropertyIdException)t;
            return (DataException)new DataDuplicatePropertyIdException(ex.getTypeName(), ex.getPropertyId(), ex.getIndex()
            ).setCause(t);
        }

        if  (t instanceof ContentTypeDAO.DuplicatePropertyCanonicalNameException) {
            ContentTypeDAO.DuplicatePropertyCanonicalNameException ex = (ContentTypeDAO.DuplicatePropertyCanonicalNameException)t;
            return (DataException)new DataDuplicatePropertyCanonicalNameException(ex.getTypeName(), ex.getPropertyName(), ex.getIndex()
            ).setCause(t);
        }

        // Enumeration duplicates carry only the clashing entry id or value.
        if  (t instanceof EnumDAO.DuplicateEnumerationEntryIdException) {
            EnumDAO.DuplicateEnumerationEntryIdException ex = (EnumDAO.DuplicateEnumerationEntryIdException)t;
            return (DataException)new DataDuplicateEnumerationEntryIdException(ex.getEntryId()
            ).setCause(t);
        }

        if  (t instanceof EnumDAO.DuplicateEnumerationEntryValueException) {
            EnumDAO.DuplicateEnumerationEntryValueException ex = (EnumDAO.DuplicateEnumerationEntryValueException)t;
            return (DataException)new DataDuplicateEnumerationEntryValueException(ex.getEntryValue()
            ).setCause(t);
        }

        // duplicate rows

        if (vendor != null && vendor.isDuplicateRow(t)) {
            return (DataException)new DataDuplicateItemException().setCause(t);
        }

        // content file and document repository specific exceptions

        if (t instanceof RepositoryIOException) {
            // The cast chooses the RepositoryIOException constructor overload, so this branch is
            // tested before the general RepositoryException one.
            return (DataException)new DataDocumentRepositoryException((RepositoryIOException)t).setCause(t);
        }

        if (t instanceof RepositoryException) {
            return (DataException)new DataDocumentRepositoryException((RepositoryException)t).setCause(t);
        }

        // Returns the DataException wrapped inside, with no new cause, and is tested before the
        // generic IOException branch.
        if (t instanceof DataIOException) {
            return ((DataIOException)t).getDataException();
        }

        if (t instanceof IOException) {
            // Any remaining IOException becomes a file I/O data exception.
            return (DataException)new DataFileIOException((IOException)t).setCause(t);
        }

        // unknown exception type

        return new DataDatabaseException(t);
    }
}
