/*
 * Integer class ids for portal object kinds, held as compile-time constants that callers inline,
 * so changing a value means recompiling every caller. The values are unique but sparse, clustered
 * in bands (0-8, 16-20, 32-61 with gaps, 256-257, 512-517, 600-601, 4096-4097, 65536), so no code
 * can assume they run consecutively. PortalId.createPortalId turns PT_GADGET_ID,
 * PT_GADGETTEMPLATE_ID and PT_COMMUNITY_ID into typed subclasses, so renumbering those three
 * changes which class an id becomes.
 */
package com.lansadex.content.util.portal;

public final class PT_CLASSIDS
{
    static public final int PT_GLOBALOBJECT_ID = 0;
    static public final int PT_USER_ID = 1;
    static public final int PT_USERGROUP_ID = 2;
    static public final int PT_AUTHSOURCE_ID = 3;
    static public final int PT_SYNCNTUSERS_ID = 4;
    static public final int PT_SYNCAGENT_ID = 5;
    static public final int PT_ACTIVITY_ID = 6;
    static public final int PT_PROFILESOURCE_ID = 7;
    static public final int PT_SUBPORTAL_ID = 8;
    static public final int PT_CATALOG_ID = 16;
    static public final int PT_CATALOGFOLDER_ID = 17;
    static public final int PT_CATALOGCARD_ID = 18;
    static public final int PT_ADMIN_CATALOG_ID = 19;
    static public final int PT_ADMIN_FOLDER_ID = 20;
    static public final int PT_FILTER_ID = 32;
    static public final int PT_SAVEDSEARCH_ID = 33;
    static public final int PT_DATASOURCE_ID = 35;
    static public final int PT_PROPERTY_ID = 36;
    static public final int PT_DOCUMENTTYPE_ID = 37;
    static public final int PT_CRAWLER_ID = 38;
    static public final int PT_DOCUMENTTYPEMAP_ID = 39;
    static public final int PT_PROPERTYMAP_ID = 40;
    static public final int PT_TAXONOMIST_ID = 42;
    /**
     * Used as PortalGateway's default object type and mapped to PortletId by createPortalId.
     */
    static public final int PT_GADGET_ID = 43;
    static public final int PT_INVITATION_ID = 44;
    static public final int PT_ACLSYNCMAP_ID = 45;
    static public final int PT_FEDERATEDPORTAL_ID = 46;
    static public final int PT_WEBSERVICE_ID = 47;
    static public final int PT_GADGETCONTENTSERVER_ID = 48;
    static public final int PT_AUDITMSGS_ID = 50;
    static public final int PT_SEARCHCONTENTAREA_ID = 52;
    static public final int PT_USERINTERFACE_ID = 53;
    static public final int PT_COMMUNITYTEMPLATE_ID = 54;
    static public final int PT_GADGETBUNDLE_ID = 55;
    static public final int PT_PAGETEMPLATE_ID = 56;
    static public final int PT_EXTOPERATION_ID = 58;
    static public final int PT_PROFILEPAGE_ID = 59;
    static public final int PT_PROFILESECTION_ID = 60;
    /**
     * createPortalId maps this value to PortletTemplateId.
     */
    static public final int PT_GADGETTEMPLATE_ID = 61;
    static public final int PT_JOB_ID = 256;
    static public final int PT_SCHEDULE_ID = 257;
    /**
     * Every CommunityId carries this value, and PortalId.hashCode shifts it to 512 << 16 =
     * 33554432 before adding the object id.
     */
    static public final int PT_COMMUNITY_ID = 512;
    static public final int PT_PERSONALPAGES_ID = 513;
    static public final int PT_COMMUNITYPAGES_ID = 514;
    static public final int PT_SITEMAPFOLDER_ID = 515;
    static public final int PT_SITEMAPLINK_ID = 516;
    static public final int PT_SITEMAPWEBLINK_ID = 517;
    static public final int PT_SEARCHLOGREPORT_ID = 600;
    static public final int PT_JOBLOGINSTANCE_ID = 601;
    static public final int PT_SEARCHUPDATE_CLASSID = 4096;
    static public final int PT_WEEKLYHOUSEKEEPING_CLASSID = 4097;
    static public final int PT_CARDREFRESHGROUP_ID = 65536;
}
