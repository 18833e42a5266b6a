package com.lansadex.content.rdbms.dao;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * One entry of a content's access control list: an account and its role (PCSSECURITYENTRIES).
 */
public class SecurityEntryDAO extends DAOSupport {

    public static class Id implements Serializable {
        public int contentId;
        public int accountId;

        public Id() {
        }

        /**
         * Parses "contentId:accountId", the form toString writes. A missing token throws
         * NoSuchElementException.
         */
        public Id(String s) {
            StringTokenizer st = new StringTokenizer(s, ":");
            contentId = Integer.parseInt(st.nextToken());
            accountId = Integer.parseInt(st.nextToken());
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).contentId == contentId && ((Id) o).accountId == accountId;
        }

        public int hashCode() {
            // For content 10, account 3: 10 * 31 + 3 = 313.
            return contentId * 31 + accountId;
        }

        public String toString() {
            return contentId + ":" + accountId;
        }
    }

    private int contentId;
    private int accountId;
    private int roleId;

    /**
     * Package-private, like the role accessors: entries are created and changed through
     * SecurityDAO.
     */
    SecurityEntryDAO(int contentId, int accountId, int roleId) {
        this.contentId = contentId;
        this.accountId = accountId;
        this.roleId = roleId;
    }

    public int getAccountId() { return accountId; }
    int getRoleId() { return roleId; }
    void setRoleId(int roleId) { this.roleId = roleId; }
}
