package com.lansadex.content.rdbms.dao;

import java.util.HashSet;
import java.util.Set;

/**
 * A portal activity right (the portal's PTACTIVITIES) and the groups holding it
 * (PTACTIVITYSECURITY).
 */
public class PortalActivityRightDAO extends DAOSupport {

    private int id;
    private String uri;
    private Set groups = new HashSet();

    /**
     * No public constructor: instances come from the store.
     */
    private PortalActivityRightDAO() {
    }

    /**
     * The groups (PortalGroupDAO) that hold the right.
     */
    public Set getGroups() {
        // Returns the field itself, so changes the caller makes change the right's groups.
        return groups;
    }
}
