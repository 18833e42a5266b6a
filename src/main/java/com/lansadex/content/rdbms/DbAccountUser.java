/*
 * Account for users: a DbAccount of item type ACCOUNT_USER that adds a default role id and a login
 * name. Loading and storing go through UserDAO after DbAccount has handled its own fields, so the
 * DAO passed in must pass both the AccountDAO and the UserDAO cast. validate() checks type and
 * role id after the inherited checks, and validate(other) compares both added fields after the
 * inherited comparison.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.UserDAO;
import com.lansadex.util.DeeplyCloneable;

public class DbAccountUser extends DbAccount implements DeeplyCloneable {
    // base class
    // -------------------------------------------------------------------------
    public DbAccountUser() {
        this(-1);
    }

    public DbAccountUser(final int directoryId) {
        super(directoryId, DbDirectoryItem.Types.ACCOUNT_USER);
    }

    public DbAccountUser(final DbDirectoryItem directoryItem) {
        super(directoryItem);
    }

    // DbObject required implementation
    // -------------------------------------------------------------------------
    public void assignFromDAO(final Object dao, final DAOContext context) throws Exception {
        super.assignFromDAO(dao, context);

        final UserDAO userDAO = (UserDAO)dao;
        defaultRoleId = userDAO.getDefaultRoleId();
        loginName = userDAO.getLoginName();
    }

    public void assignToDAO(final Object dao, final DAOContext context) throws Exception {
        super.assignToDAO(dao, context);

        final UserDAO userDAO = (UserDAO)dao;
        userDAO.setDefaultRoleId(defaultRoleId);
        userDAO.setLoginName(loginName);
    }

    // DbObject required implementation & via DbContentItem base class
    // -------------------------------------------------------------------------
    public void validate() throws IllegalArgumentException {
        // Checks VALIDATE before calling super.validate(), so switching it off skips the inherited
        // checks too.
        if (!DbObject.VALIDATE) {
            return;
        }

        super.validate(); // base version validates itself

        // ensure DbDirectoryItem info defaults correctly...
        if (directoryItem.itemType != DbDirectoryItem.Types.ACCOUNT_USER) {
            throw new IllegalArgumentException("directoryItem.itemType != DbDirectoryItem.Types.ACCOUNT_USER: this=" + this);
        }

        // defaultRoleId should be valid, or null
        if (!validOrNullId(defaultRoleId)) {
            throw new IllegalArgumentException("Invalid defaultRoleId: this=" + this);
        }
    }

    public void validate(final DbObject other) throws IllegalArgumentException {
        super.validate(other); // base version validates itself

        final DbAccountUser expected = (DbAccountUser)other;

        // defaultRoleId
        if (defaultRoleId != expected.defaultRoleId) {
            throw new IllegalArgumentException("defaultRoleId != expected.defaultRoleId: this=" + this + ", expected=" + expected);
        }

        // loginName
        if (!equal(loginName, expected.loginName)) {
            throw new IllegalArgumentException("loginName != expected.loginName: this=" + this + ", expected=" + expected);
        }
    }

    // public members - api call related (must be kept in sync with dao object - see assignToDAO)
    // -------------------------------------------------------------------------
    public int defaultRoleId = -1;
    public String loginName;
}
