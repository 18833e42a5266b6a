package com.lansadex.content.rdbms.dao;

import com.lansadex.content.rdbms.dao.property.FileValueDAO;

import javax.jdo.PersistenceManager;

/**
 * A stored file (PCSFILES): where its contents are (path, or the data itself for the database
 * store), its size and name, and the value that holds it.
 */
public class FileDAO extends DAOSupport {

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

    private int id;
    /**
     * This is the value holding the file. FileDAOA keeps a set of archived values instead.
     */
    private FileValueDAO value;
    private String path;
    private int size;
    private byte[] data;
    private String uuid;
    private String name;
    private int width;
    private int height;

    public FileDAO(int id) {
        this.id = id;
    }

    /**
     * Looks up by FileDAO.Id through DirectoryItemDAO.getObject and casts the result to FileDAO.
     */
    public static FileDAO get(PersistenceManager pm, int id) {
        return (FileDAO) DirectoryItemDAO.getObject(pm, new Id(id));
    }

    public int getId() { return id; }
    public FileValueDAO getValue() { return value; }
    public void setValue(FileValueDAO value) { this.value = value; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    /**
     * Returns the array itself, not a copy, and setData keeps the caller's array the same way.
     */
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
