package com.lansadex.content.rdbms.dao;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * One ancestor of a folder (PCSFOLDERINFOLDER): the folder tree's closure.
 */
public class FolderInFolderDAO extends DAOSupport {

    public static class Id implements Serializable {
        public int childId;
        public int parentId;

        public Id() {
        }

        /**
         * Parses "childId:parentId", with the child first as in toString.
         */
        public Id(String s) {
            StringTokenizer st = new StringTokenizer(s, ":");
            childId = Integer.parseInt(st.nextToken());
            parentId = Integer.parseInt(st.nextToken());
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).childId == childId && ((Id) o).parentId == parentId;
        }

        public int hashCode() {
            // For child 4, parent 1: 4 * 31 + 1 = 125. Pairs can share a hash, as (0, 31) and (1,
            // 0) do, and equals still tells them apart.
            return childId * 31 + parentId;
        }

        public String toString() {
            return childId + ":" + parentId;
        }
    }

    private int childId;
    private int parentId;

    public FolderInFolderDAO(int childId, int parentId) {
        this.childId = childId;
        this.parentId = parentId;
    }

    public int getChildId() { return childId; }
    public int getParentId() { return parentId; }
}
