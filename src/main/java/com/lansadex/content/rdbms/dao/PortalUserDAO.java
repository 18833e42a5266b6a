package com.lansadex.content.rdbms.dao;

/**
 * A portal user (the portal's PTUSERS, class id 1).
 */
public class PortalUserDAO extends DAOSupport {

    public static class Id extends DAOId {
        public Id() {
        }

        public Id(int id) {
            super(id);
        }

        public Id(String s) {
            super(s);
        }
    }

    private int id;
    private int classId;
    private String uuid;
    private String name;
    private String loginName;
    private String description;

    /**
     * No public constructor and no setters. classId is loaded but has no getter, and the class
     * comment gives its value.
     */
    private PortalUserDAO() {
    }

    public int getId() { return id; }
    public String getUUID() { return uuid; }
    public String getName() { return name; }
    public String getLoginName() { return loginName; }
    public String getDescription() { return description; }
}
