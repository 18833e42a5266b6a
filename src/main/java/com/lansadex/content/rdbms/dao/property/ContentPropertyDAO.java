package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.ContentTypeDAO;
import com.lansadex.content.rdbms.dao.DAOId;
import com.lansadex.content.rdbms.dao.DAOSupport;

/**
 * A property of a content type (PCSPROPERTIES). Each property type has its own subclass, told
 * apart by PROPERTYTYPE; its position in the type is kept in PROPERTYPOSITION.
 */
public abstract class ContentPropertyDAO extends DAOSupport {

    public static class Id extends DAOId {
        public Id() {
        }

        public Id(int id) {
            super(id);
        }

        public Id(String s) {
            super(s);
        }
    }

    /**
     * Set only by the constructor. No setter changes it.
     */
    private int id;
    private ContentTypeDAO contentType;
    private int position;
    private String name;
    private String description;
    private String uuid;

    /**
     * The type is not stored in a field here. It comes from the subclass's getType, e.g. 9 for
     * BooleanPropertyDAO and 7 for CollectionPropertyDAO.
     */
    protected ContentPropertyDAO(int id) {
        this.id = id;
    }

    public int getId() { return id; }

    /**
     * The property type code (DbContentProperty.Types).
     */
    public abstract int getType();

    public ContentTypeDAO getContentType() { return contentType; }
    public void setContentType(ContentTypeDAO contentType) { this.contentType = contentType; }
    public void setPosition(int position) { this.position = position; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
}
