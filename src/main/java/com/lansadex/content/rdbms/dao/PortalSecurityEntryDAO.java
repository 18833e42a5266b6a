package com.lansadex.content.rdbms.dao;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * One entry of a content's portal access: a portal object and its access level
 * (PCSPORTALMAPPEDSECURITY).
 */
public class PortalSecurityEntryDAO extends DAOSupport {

    public static class Id implements Serializable {
        public int contentId;
        public int classId;
        public int objectId;

        public Id() {
        }

        /**
         * Parses "contentId:classId:objectId", the form toString writes. Fewer than three tokens
         * throws NoSuchElementException.
         */
        public Id(String s) {
            StringTokenizer st = new StringTokenizer(s, ":");
            contentId = Integer.parseInt(st.nextToken());
            classId = Integer.parseInt(st.nextToken());
            objectId = Integer.parseInt(st.nextToken());
        }

        public boolean equals(Object o) {
            // String equality here is field equality, e.g. "7:2:15" only comes from 7, 2 and 15.
            return o instanceof Id && o.toString().equals(toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return contentId + ":" + classId + ":" + objectId;
        }
    }

    private int contentId;
    private int classId;
    private int objectId;
    private int accessLevel;

    /**
     * Package-private: entries are made and read through PortalSecurityDAO.
     */
    PortalSecurityEntryDAO(int contentId, int classId, int objectId, int accessLevel) {
        this.contentId = contentId;
        this.classId = classId;
        this.objectId = objectId;
        this.accessLevel = accessLevel;
    }

    int getClassId() { return classId; }
    int getObjectId() { return objectId; }
    int getAccessLevel() { return accessLevel; }
}
