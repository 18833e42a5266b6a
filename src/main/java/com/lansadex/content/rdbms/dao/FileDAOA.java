package com.lansadex.content.rdbms.dao;

import com.lansadex.content.rdbms.dao.property.FileValueDAOA;

import java.util.HashSet;
import java.util.Set;

import javax.jdo.PersistenceManager;

/**
 * An archived file (PCSFILESA), keyed by the id of the active file it copies; the archived values
 * of every version that kept the file share it.
 */
public class FileDAOA extends DAOSupport {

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
    private String path;
    private int size;
    private byte[] data;
    private String uuid;
    private String name;
    private int width;
    private int height;
    /**
     * Holds every archived value that keeps this file. It starts empty for a new one.
     */
    private Set values = new HashSet();

    public FileDAOA(int id) {
        this.id = id;
    }

    public static FileDAOA get(PersistenceManager pm, int id) {
        return (FileDAOA) DirectoryItemDAO.getObject(pm, new Id(id));
    }

    /**
     * Copies the active file, with the archived copy's own path and data.
     */
    public void setActive(FileDAO active, String path, byte[] data) {
        // The path and data are the archived copy's own, and the rest is taken from the active
        // file. The id and the set of values are left as they are.
        this.path = path;
        this.data = data;
        size = active.getSize();
        uuid = active.getUuid();
        name = active.getName();
        width = active.getWidth();
        height = active.getHeight();
    }

    public int getId() { return id; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public int getSize() { return size; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /**
     * The archived values that hold this file.
     */
    public Values getValues() {
        // Gives read access only, since Values has no way to add or remove.
        return new Values();
    }

    /**
     * The field, read through this class so that its inner classes see the loaded state.
     */
    private Set values() {
        return values;
    }

    public class Values {
        public boolean contains(Object value) {
            // The field is read through values() on each call, so this sees the set as currently
            // loaded.
            return values().contains(value);
        }

        public int size() {
            return values().size();
        }
    }
}
