package com.lansadex.content.rdbms.dao;

import java.util.Date;

/**
 * An archived version of a content item (PCSARCHIVED) and its check-in.
 */
public class VersionDAOA extends DAOSupport {

    /**
     * The key is id plus version, so one content has one archived row per version.
     */
    public static class Id extends DAOArchivedId {
        public Id() {
        }

        public Id(int id, int version) {
            super(id, version);
        }

        public Id(String s) {
            super(s);
        }
    }

    private int id;
    private int version;
    private ContentItemDAOA content;
    /**
     * Stays at -1 until a check-in user is set.
     */
    private int checkinUserId = -1;
    private Date checkinDate;
    private String checkinComments;

    public VersionDAOA(int id, int version) {
        this.id = id;
        this.version = version;
    }

    /**
     * Takes id and version from the archived content, so the version row and its content share one
     * key.
     */
    public VersionDAOA(ContentItemDAOA content) {
        this(content.getId(), content.getVersion());
        // content is set only here. The other constructor leaves it null, and there is no setter.
        this.content = content;
    }

    public ContentItemDAOA getContent() { return content; }
    public int getCheckinUserId() { return checkinUserId; }
    public void setCheckinUserId(int checkinUserId) { this.checkinUserId = checkinUserId; }
    public Date getCheckinDate() { return checkinDate; }
    public void setCheckinDate(Date checkinDate) { this.checkinDate = checkinDate; }
    public String getCheckinComments() { return checkinComments; }
    public void setCheckinComments(String checkinComments) { this.checkinComments = checkinComments; }
}
