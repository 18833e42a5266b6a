package com.lansadex.content.rdbms.dao;

import com.lansadex.content.rdbms.DbDirectoryItem;

/**
 * A user account (item type 5).
 */
public class UserDAO extends AccountDAO {

    /**
     * Stays at -1 until a default role is set.
     */
    private int defaultRoleId = -1;
    private String loginName;

    public UserDAO(int id) {
        // The account type is always ACCOUNT_USER. No constructor takes another.
        super(id, DbDirectoryItem.Types.ACCOUNT_USER);
    }

    public int getDefaultRoleId() { return defaultRoleId; }
    public void setDefaultRoleId(int defaultRoleId) { this.defaultRoleId = defaultRoleId; }
    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
}
