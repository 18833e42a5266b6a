package com.lansadex.content.rdbms.dao;

import com.lansadex.content.util.EnumNames;

/**
 * Names of the directory item types (DbDirectoryItem.Types), indexed by type code.
 */
public final class DAODirectoryTypes {

    /**
     * The position in this array is the type code: FOLDER 0, CONTENT_TYPE 2, CONTENT_ITEM 3,
     * COMMPORTLET_CONFIG 21. Inserting or reordering names shifts every code after that point.
     */
    public static final EnumNames names = new EnumNames(new String[] {
        "FOLDER", "TEMPLATE", "CONTENT_TYPE", "CONTENT_ITEM", "SCHEDULE_ITEM", "ACCOUNT_USER",
        "ACCOUNT_GROUP", "ACCOUNT_ROLE", "ENUMERATION", "WORKFLOW_SETTINGS", "WORKFLOW_STAGE_TYPE",
        "WORKFLOW_STAGE_ITEM", "WORKFLOW_STAGE_LIST", "WORKFLOW_ITEM", "VERSION_CONTROL_SETTINGS",
        "LOCAL_ACCOUNT", "LOCAL_PORTAL_ACCOUNT", "REMOTE_PORTAL_ACCOUNT", "DATABASE_SETTINGS",
        "WORKFLOW_ITEM_TEMPLATE", "PORTLET_CONFIG", "COMMPORTLET_CONFIG" });

    private DAODirectoryTypes() {
    }
}
