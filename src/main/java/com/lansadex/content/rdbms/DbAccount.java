/*
 * Abstract base for account directory content that adds a description and a domain account id. Its
 * assignFromDAO and assignToDAO first let the base class copy its own fields, then copy these two
 * fields to or from an AccountDAO, so subclasses must pass a DAO of that type. validate() runs the
 * base checks before its own, and validate(other) compares field by field against an expected
 * object, throwing IllegalArgumentException at the first mismatch.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.AccountDAO;

public abstract class DbAccount extends DbDirectoryContent {
    // base class
    // -------------------------------------------------------------------------
    protected DbAccount(final int directoryId, final int itemType) {
        super(directoryId, itemType);
    }

    protected DbAccount(final DbDirectoryItem directoryItem) {
        super(directoryItem);
    }

    // DbObject required implementation
    // -------------------------------------------------------------------------
    public void assignFromDAO(final Object dao, final DAOContext context) throws Exception {
        super.assignFromDAO(dao, context);

        // The cast comes after the base call, so for a DAO that is not an AccountDAO the base
        // fields are already copied before the ClassCastException.
        final AccountDAO accountDAO = (AccountDAO)dao;
        description = accountDAO.getDescription();
        domainAccountId = accountDAO.getDomainAccountId();
    }

    public void assignToDAO(final Object dao, final DAOContext context) throws Exception {
        super.assignToDAO(dao, context);

        final AccountDAO accountDAO = (AccountDAO)dao;
        accountDAO.setDescription(description);
        accountDAO.setDomainAccountId(domainAccountId);
    }

    public void validate() throws IllegalArgumentException {
        super.validate(); // base version validates itself

        if (!VALIDATE) {
            return;
        }

        // domainAccountId should be valid
        if (domainAccountId <= 0) {
            throw new IllegalArgumentException("Invalid domainAccountId: this=" + this);
        }
    }

    public void validate(final DbObject other) throws IllegalArgumentException {
        super.validate(other); // base version validates itself

        final DbAccount expected = (DbAccount)other;

        // description
        if (!equal(description, expected.description)) {
            throw new IllegalArgumentException("description != expected.description: this=" + this + ", expected=" + expected);
        }

        // domainAccountId
        if (domainAccountId != expected.domainAccountId) {
            throw new IllegalArgumentException("domainAccountId != expected.domainAccountId: this=" + this + ", expected=" + expected);
        }
    }

    // public members - api call related (must be kept in sync with dao object - see assignToDAO)
    // -------------------------------------------------------------------------
    public String description;
    public int domainAccountId = -1;
}
