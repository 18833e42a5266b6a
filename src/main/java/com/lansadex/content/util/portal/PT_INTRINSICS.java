/*
 * Fixed ids and property numbers for built-in portal objects, grouped by name prefix. Numbering
 * restarts in each group, so one value appears many times: 1 names a user group, a user, an auth
 * source, a property, a gadget, a folder, an admin folder, a job and two templates. A value is
 * meaningful only together with the kind of object it names. PT_NULL_OBJECTID matches the 0 that
 * PortalId and CommunityId fall back to when an object id string does not parse.
 */
package com.lansadex.content.util.portal;

public final class PT_INTRINSICS
{
    static public final int PT_NULL_OBJECTID = 0;
    static public final int PT_USERGROUP_SYSADMINS = 1;
    static public final int PT_USERGROUP_EVERYONE = 51;
    /**
     * Shares the value 1 with PT_USERGROUP_SYSADMINS, so comparing a bare int cannot tell this
     * user from that group.
     */
    static public final int PT_USER_SYSADMIN = 1;
    static public final int PT_USER_GUEST = 2;
    static public final int PT_USER_DEFAULTPROFILE = 3;
    static public final int PT_AUTHSOURCE_LANSADEX = 1;
    static public final int PT_AUTHSOURCE_LEGACYNT = 2;
    /**
     * Property numbers are sparse (1-8, 25-27, 50-58, 60), so they cannot be treated as a
     * contiguous range.
     */
    static public final int PT_PROPERTY_OBJECTNAME = 1;
    static public final int PT_PROPERTY_OBJECTSUMMARY = 2;
    static public final int PT_PROPERTY_OBJECTCREATED = 3;
    static public final int PT_PROPERTY_OBJECTLASTMODIFIED = 4;
    static public final int PT_PROPERTY_DOCUMENTURL = 5;
    static public final int PT_PROPERTY_DOCUMENTTYPEID = 6;
    static public final int PT_PROPERTY_OBJECTIMAGEUUID = 7;
    static public final int PT_PROPERTY_CONTENTLANGUAGE = 8;
    static public final int PT_PROPERTY_FULLNAME = 25;
    static public final int PT_PROPERTY_EMAIL = 26;
    static public final int PT_PROPERTY_LOCALE = 27;
    static public final int PT_PROPERTY_TEXTCONTENT = 50;
    static public final int PT_PROPERTY_OBJECTID = 51;
    static public final int PT_PROPERTY_SEARCHSCORE = 52;
    static public final int PT_PROPERTY_OBJECTIMAGEURL = 53;
    static public final int PT_PROPERTY_OBJECTRESULTTYPE = 54;
    static public final int PT_PROPERTY_INDEXEDFIELDS = 55;
    static public final int PT_PROPERTY_CLASSID = 56;
    static public final int PT_PROPERTY_PROVIDERCLSID = 57;
    static public final int PT_PROPERTY_FOLDERPATH = 58;
    static public final int PT_PROPERTY_DEFAULTDATASOURCE = 60;
    /**
     * Related-resource values 71-75 come after the property numbers without overlapping them.
     */
    static public final int PT_RELATED_RESOURCE_COMMUNITIES = 71;
    static public final int PT_RELATED_RESOURCE_FOLDERS = 72;
    static public final int PT_RELATED_RESOURCE_GADGETS = 73;
    static public final int PT_RELATED_RESOURCE_EXPERTS = 74;
    static public final int PT_RELATED_RESOURCE_CONTENT_MANAGERS = 75;
    /**
     * The gadget, folder, admin folder, job and template groups below each start again at 1.
     */
    static public final int PT_GADGET_SAVEDSEARCHES = 1;
    static public final int PT_GADGET_FOLDERS = 2;
    static public final int PT_GADGET_LOGIN = 3;
    static public final int PT_GADGET_SEARCH = 4;
    static public final int PT_GADGET_COMMUNITYLINKS = 5;
    static public final int PT_FOLDER_ROOTFOLDER = 1;
    static public final int PT_FOLDER_UNCLASSIFIEDCARDS = 2;
    static public final int PT_ADMIN_FOLDER_ROOTFOLDER = 1;
    static public final int PT_ADMIN_FOLDER_UNCLASSIFIEDOBJECTS = 2;
    static public final int PT_ADMIN_FOLDER_DEFAULTPROFILES = 3;
    static public final int PT_ADMIN_FOLDER_PROFILELAYOUT = 4;
    static public final int PT_ADMIN_FOLDER_SUBPORTALOBJECTS = 5;
    static public final int PT_ADMIN_FOLDER_INTRINSICOPS = 6;
    static public final int PT_SYSTEMMAINTENANCE_JOBID = 1;
    static public final int PT_WEEKLYHOUSEKEEPING_JOBID = 2;
    static public final int PT_AUDITLOGMANAGEMENT_JOBID = 3;
    static public final int PT_BLANK_COMMUNITYTEMPLATEID = 1;
    static public final int PT_PROFILE_COMMUNITY = 2;
    static public final int PT_BLANK_PAGETEMPLATEID = 1;
}
