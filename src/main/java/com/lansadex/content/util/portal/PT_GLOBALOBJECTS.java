/*
 * Integer ids for individual global portal objects, held as compile-time constants that callers
 * inline. The values are unique within this class but sparse (1-4, 10-11, 22, 51-58 without 54,
 * 102-105, 250 and 252-254), so code that iterates over or range-checks them cannot assume they
 * are consecutive.
 */
package com.lansadex.content.util.portal;

public final class PT_GLOBALOBJECTS
{
    /**
     * The values 1-4 also appear in PT_INTRINSICS and PT_ACCESS_LEVELS, so a bare int does not
     * tell which table it came from.
     */
    static public final int PT_GLOBAL_DOCUMENTTYPEMAP = 1;
    static public final int PT_GLOBAL_PROPERTYMAP = 2;
    static public final int PT_GLOBAL_ACLSYNCMAP = 3;
    static public final int PT_GLOBAL_OBJECTPROPERTYMAP = 4;
    static public final int PT_GLOBAL_CARD_REFRESH_AGENT = 10;
    static public final int PT_GLOBAL_CATALOG_SEARCH_UPDATE_AGENT = 11;
    static public final int PT_GLOBAL_WEEKLY_HOUSEKEEPING_AGENT = 22;
    static public final int PT_GLOBAL_SCHEDULED_CLASSES = 51;
    static public final int PT_GLOBAL_SCHEDULED_AGENTS = 52;
    static public final int PT_GLOBAL_SERVERCONFIGSETTINGS = 53;
    static public final int PT_GLOBAL_ACTIVITY_SECURITY_MANAGER = 55;
    static public final int PT_GLOBAL_MIGRATION_MANAGER = 56;
    static public final int PT_GLOBAL_STRING_LOCALIZATION_MANAGER = 57;
    static public final int PT_GLOBAL_PROFILE_MANAGER = 58;
    static public final int PT_GLOBAL_LOCKMANAGER = 102;
    static public final int PT_GLOBAL_AUDITMANAGER = 103;
    static public final int PT_GLOBAL_GADGETGATEWAY = 104;
    static public final int PT_GLOBAL_DYNAMIC_MEMBERSHIP_UPDATE_AGENT = 105;
    static public final int PT_GLOBAL_WEB_DOWNLOADER_SESSION = 250;
    static public final int PT_GLOBAL_XUI_SERVICE_MANAGER = 252;
    static public final int PT_GLOBAL_SUBMIT_HELPER = 253;
    static public final int PT_GLOBAL_WEB_SUBMIT_HELPER = 254;
}
