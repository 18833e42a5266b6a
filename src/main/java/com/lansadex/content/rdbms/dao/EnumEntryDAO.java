package com.lansadex.content.rdbms.dao;

/**
 * An entry of an enumeration (PCSENUMENTRIES); its position is the list position in EnumDAO.
 */
public class EnumEntryDAO extends DAOSupport {

    public static class Id extends DAOId {
        public Id() {
        }

        public Id(int entryId) {
            super(entryId);
        }

        public Id(String s) {
            super(s);
        }
    }

    private int id;
    private EnumDAO enumeration;
    private int position;
    private String uuid;
    private String value;

    public EnumEntryDAO(int id) {
        this.id = id;
    }

    public int getId() { return id; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    /**
     * Package-private: EnumDAO.Entry.setEntries sets the enumeration and the list position
     * together.
     */
    void setEnumeration(EnumDAO enumeration) {
        this.enumeration = enumeration;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * This is null until the entry is added to an enumeration.
     */
    protected DAOSupport getLoadOwner() {
        return enumeration;
    }
}
