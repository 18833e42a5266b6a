package com.lansadex.content.rdbms.dao;

/**
 * A user account (item type 5).
 */
public class UserDAO extends AccountDAO {

    private int defaultRoleId = -1;
    private String loginName;

    public UserDAO(int id) {
        super(id, 5);
    }

    public int getDefaultRoleId() { return defaultRoleId; }
    public void setDefaultRoleId(int defaultRoleId) { this.defaultRoleId = defaultRoleId; }
    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
}
