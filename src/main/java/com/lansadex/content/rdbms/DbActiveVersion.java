package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.VersionDAO;

import java.util.Date;

/**
 * Active version row with checkout state, user and time; the content link comes from DbVersion.
 */
public class DbActiveVersion extends DbVersion {
    // checkoutStates - note this translates directly to an int column in the db
    // -------------------------------------------------------------------------
    public static final class CheckoutStates {
        // !!! don't change the following !!!
        public static final int NOT_CHECKED_OUT   = 0;
        public static final int EXCLUSIVE_CHECKOUT = 1;
        public static final int SHARED_CHECKOUT   = 2;
        /**
         * Count of states, used as the exclusive upper bound in validate; keep it one past the
         * highest state.
         */
        public static final int length            = 3;
    }

    // DbObject required implementation
    // -------------------------------------------------------------------------
    public void assignToDAO(final Object dao, final DAOContext context) throws Exception {
        // Unlike the account classes, this does not call the base assignToDAO, so only the fields
        // below are written.
        final VersionDAO activeVersionDAO = (VersionDAO)dao;
        activeVersionDAO.setContent(content.directoryId);
        activeVersionDAO.setCheckoutUserId(checkoutUserId);
        activeVersionDAO.setCheckoutState(checkoutState);
        // set checkout time (NULL if not checked out)...
        activeVersionDAO.setCheckoutDate(null);
        if (checkoutState != CheckoutStates.NOT_CHECKED_OUT) {
            // The stored time is the time of this write, not checkoutDate, so every save of a
            // checked-out version moves it forward.
            activeVersionDAO.setCheckoutDate(new Date()); //Current timestamp when the item is checked out.
        }
    }

    public void assignFromDAO(final Object dao, final DAOContext context) throws Exception {
        final VersionDAO activeVersionDAO = (VersionDAO)dao;
        // The content is filled from the directory item nested in the DAO, not from the version
        // DAO itself.
        content.assignFromDAO(activeVersionDAO.getContent().getDirectoryItem(),context);
        checkoutState = activeVersionDAO.getCheckoutState();
        checkoutUserId = activeVersionDAO.getCheckoutUserId();
        checkoutDate = activeVersionDAO.getCheckoutDate();
    }

    /**
     * Own checks run before the base checks, and all are skipped when VALIDATE is off.
     */
    public void validate() {
        if (!DbObject.VALIDATE) {
            return;
        }
        // checkoutUserId should be valid, or null
        if (!validOrNullId(checkoutUserId)) {
            throw new IllegalArgumentException("Invalid checkoutUserId: this=" + this);
        }

        // checkoutState should be valid
        if ((checkoutState < 0) || (checkoutState >= CheckoutStates.length)) {
            throw new IllegalArgumentException("Invalid checkoutState: this=" + this);
        }

        // checkoutUserId must be NULL if not checked out
        if ((checkoutState == CheckoutStates.NOT_CHECKED_OUT) && (checkoutUserId != -1)) {
            throw new IllegalArgumentException("Invalid checkoutUserId: this=" + this);
        }

        // call base class to validate rest of the stuff...
        super.validate();
    }

    public void validate(final DbObject other) throws IllegalArgumentException {
        super.validate(other); // base version validates itself

        final DbActiveVersion expected = (DbActiveVersion)other;

        // checkoutUserId
        if (checkoutUserId != expected.checkoutUserId) {
            throw new IllegalArgumentException("checkoutUserId != expected.checkoutUserId: this=" + this + ", expected=" + expected);
        }

        // checkoutState
        if (checkoutState != expected.checkoutState) {
            throw new IllegalArgumentException("checkoutState != expected.checkoutState: this=" + this + ", expected=" + expected);
        }

        // checkoutDate
        if (!equal(checkoutDate, expected.checkoutDate)) {
            throw new IllegalArgumentException("checkoutDate != expected.checkoutDate: this=" + this + ", expected=" + expected);
        }
    }

    // public members - api call related (must be kept in sync with dao object - see assignToDAO)
    // -------------------------------------------------------------------------
    public int checkoutUserId;
    public int checkoutState;
    public Date checkoutDate;
}
