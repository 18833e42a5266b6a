package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentTypeDAOA;
import com.lansadex.content.rdbms.dao.DAOArchivedId;
import com.lansadex.content.rdbms.dao.DAOSupport;

/**
 * An archived property (PCSPROPERTIESA), version = the archived type's version.
 */
public class ContentPropertyDAOA extends DAOSupport {

    /**
     * The key is id plus version, so a property has one archived row per archived type version.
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
    private ContentTypeDAOA contentType;
    private int type;
    private String name;
    private String description;
    private String uuid;

    public ContentPropertyDAOA(int id, int version) {
        this.id = id;
        this.version = version;
    }

    /**
     * The archived copy of the given active property, as a version of the given archived type.
     */
    public static ContentPropertyDAOA newArchive(ContentPropertyDAO active, ContentTypeDAOA type) {
        // Only enum properties get their own archived subclass. Every other type, collections
        // included, archives as a plain ContentPropertyDAOA.
        ContentPropertyDAOA archived = active instanceof EnumPropertyDAO
            ? new EnumPropertyDAOA((EnumPropertyDAO) active, type.getVersion())
            : new ContentPropertyDAOA(active.getId(), type.getVersion());
        archived.contentType = type;
        // Copied as a code, since the archived class does not tell property types apart.
        archived.type = active.getType();
        archived.name = active.getName();
        archived.description = active.getDescription();
        archived.uuid = active.getUuid();
        return archived;
    }

    public int getId() { return id; }
    public int getVersion() { return version; }
    public int getType() { return type; }
    public ContentTypeDAOA getContentType() { return contentType; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUuid() { return uuid; }
}
