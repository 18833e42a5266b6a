/*
 * Version record for archived content, filled only from an archive-side VersionDAOA:
 * assignFromDAOA loads the directory item into the inherited content object, then copies check-in
 * user, date and comments. validate() checks the check-in user id before the base checks, and
 * validate(other) compares all three check-in fields after the base comparison, throwing
 * IllegalArgumentException on the first difference. The full constructor passes the item to
 * DbVersion and sets the check-in fields directly.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.VersionDAOA;

import java.util.Date;

public class DbArchivedVersion extends DbVersion {
    // DbObject required implementation
    // -------------------------------------------------------------------------
    public void assignFromDAOA(final Object dao, final DAOContext context) throws Exception {
        final VersionDAOA archivedVersionDAOA = (VersionDAOA)dao;
        // content must already be non-null here; it is filled in place from the DAO's directory
        // item rather than replaced.
        content.assignFromDAOA(archivedVersionDAOA.getContent().getDirectoryItem(), context);
        checkinUserId = archivedVersionDAOA.getCheckinUserId();
        checkinDate = archivedVersionDAOA.getCheckinDate();
        checkinComments = archivedVersionDAOA.getCheckinComments();
    }

    public void validate() {
        if (!VALIDATE) {
            return;
        }

        // checkinUserId should be valid, or null
        if (!validOrNullId(checkinUserId)) {
            throw new IllegalArgumentException("Invalid checkinUserId: this=" + this);
        }

        // call base class to validate rest of the stuff...
        super.validate();
    }

    public void validate(final DbObject other) throws IllegalArgumentException {
        super.validate(other); // base version validates itself

        final DbArchivedVersion expected = (DbArchivedVersion)other;

        // checkinUserId
        if (checkinUserId != expected.checkinUserId) {
            throw new IllegalArgumentException("checkinUserId != expected.checkinUserId: this=" + this + ", expected=" + expected);
        }

        // checkinDate
        if (!equal(checkinDate, expected.checkinDate)) {
            throw new IllegalArgumentException("checkinDate != expected.checkinDate: this=" + this + ", expected=" + expected);
        }

        // checkinComments
        if (!equal(checkinComments, expected.checkinComments)) {
            throw new IllegalArgumentException("checkinComments != expected.checkinComments: this=" + this + ", expected=" + expected);
        }
    }

    // public members - api call related (must be kept in sync with dao object - see assignToDAO)
    // -------------------------------------------------------------------------
    public int checkinUserId;
    public Date checkinDate;
    public String checkinComments;

     /**
      * Leaves checkinUserId at 0 and the date and comments null until assignFromDAOA fills them.
      */
     public DbArchivedVersion() {

     }
    public DbArchivedVersion(DbDirectoryItem content, int checkinUserId, Date checkinDate, String checkinComments){
        super(content);
        this.checkinUserId=checkinUserId;
        this.checkinDate=checkinDate;
        this.checkinComments=checkinComments;
    }
}
