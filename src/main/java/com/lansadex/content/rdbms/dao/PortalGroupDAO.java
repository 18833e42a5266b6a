package com.lansadex.content.rdbms.dao;

/**
 * A portal group (the portal's PTUSERGROUPS, class id 2).
 */
public class PortalGroupDAO extends DAOSupport {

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
    private String description;

    /**
     * No public constructor and no setters. classId is loaded but has no getter.
     */
    private PortalGroupDAO() {
    }

    public int getId() { return id; }
    public String getUUID() { return uuid; }
    public String getName() { return name; }
    public String getDescription() { return description; }
}
