package com.lansadex.content.rdbms.dao;

import java.util.StringTokenizer;

/**
 * A portal object's UUID (the portal's PTMIGRATION), by class id and object id.
 */
public class PortalDAO extends DAOSupport {

    public static class Id extends DAOId {
        public int classId;

        public Id() {
        }

        public Id(int classId, int id) {
            super(id);
            this.classId = classId;
        }

        public Id(String s) {
            this(new StringTokenizer(s, ":"));
        }

        /**
         * The DAOId part reads its tokens first and classId comes last, matching toString, which
         * appends ':' and classId.
         */
        private Id(StringTokenizer st) {
            super(st);
            classId = Integer.parseInt(st.nextToken());
        }

        public String toString() {
            return super.toString() + ":" + classId;
        }
    }

    private int classId;
    private int id;
    private String uuid;

    /**
     * No public constructor.
     */
    private PortalDAO() {
    }

    public int getClassId() { return classId; }
    public int getId() { return id; }
    public String getUUID() { return uuid; }
}
