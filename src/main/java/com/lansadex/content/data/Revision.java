/*
 * Reports who created and last modified an object, and when, plus its revision number; every
 * accessor may throw DataException. Revision.Number is Comparable, Serializable and
 * DeeplyCloneable, and it redeclares hashCode, equals and toString.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.util.DeeplyCloneable;

import java.io.Serializable;
import java.util.Date;

public interface Revision {
    Date getCreatedDate() throws DataException;

    AccountUser getCreatedUser() throws DataException;

    Date getModifiedDate() throws DataException;

    AccountUser getModifiedUser() throws DataException;

    Revision.Number getRevisionNumber() throws DataException;

    public interface Number extends Comparable, Serializable, DeeplyCloneable {
        int hashCode();

        boolean equals(Object other);

        String toString();
    }
}
