/*
 * Directory content for an enumeration, holding an ordered list of Entry objects, each with an id,
 * a uuid and a value. assignToDAO rebuilds the DAO's entry list in this list's order, reusing a
 * DAO entry when its id already exists and creating one when it does not. assignFromDAO builds a
 * new list from the DAO's entry iterator. validate() checks the item type, the list and each
 * entry, and validate(expected) compares entries position by position.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.EnumDAO;
import com.lansadex.content.rdbms.dao.EnumEntryDAO;

import java.util.ArrayList;
import java.util.List;

public class DbEnumeration extends DbDirectoryContent {

  /**
   * Equality and hashing use only the id, so two entries with the same id but different values
   * count as equal.
   */
  public static class Entry extends DbObject {

    public int id;
    public String uuid;
    public String value;

    public Entry() {
    }

    public Entry(int id) {
      this.id = id;
    }

    public Entry(int id, String value) {
      this.id = id;
      this.value = value;
    }

    public int hashCode() {
      return this.id;
    }

    public boolean equals(Object object) {
      return
        (object instanceof Entry) &&
        (((Entry)object).id == this.id);
    }

    /**
     * The id is not written here; it is set through the EnumEntryDAO constructor or already
     * belongs to the looked-up DAO entry.
     */
    public void assignToDAO(EnumEntryDAO dao, DbObject.DAOContext context) {
      dao.setUuid(this.uuid);
      dao.setValue(this.value);
    }

    public void assignFromDAO(EnumEntryDAO dao, DbObject.DAOContext context) {
      this.uuid = dao.getUuid();
      this.value = dao.getValue();
    }

    public void validate(DbEnumeration enumeration, int index) {
      if (!DbObject.validId(id))
        throw new IllegalArgumentException("Invalid id: this=" + this + ", enumeration=" + enumeration + ", index=" + index);
      if (!DbObject.validUuid(uuid))
        throw new IllegalArgumentException("Invalid uuid: this=" + this + ", enumeration=" + enumeration + ", index=" + index);
      if (value == null)
        throw new IllegalArgumentException("value == null: this=" + this + ", enumeration=" + enumeration + ", index=" + index);
    }

    /**
     * Takes the expected entry at the same position; if the expected list is shorter, List.get
     * throws IndexOutOfBoundsException.
     */
    public void validate(DbEnumeration enumeration, DbEnumeration expectedEnumeration, int index) {
      Entry e = (Entry)expectedEnumeration.entries.get(index);

      if (id != e.id)
        throw new IllegalArgumentException("id != expecte.id: this=" + this + ", enumeration=" + enumeration + ", expected=" + expectedEnumeration + ", index=" + index);
      if (!DbObject.equal(uuid, e.uuid))
        throw new IllegalArgumentException("uuid != expected.uuid: this=" + this + ", enumeration=" + enumeration + ", expected=" + expectedEnumeration + ", index=" + index);

      if (!DbObject.equal(value, e.value))
        throw new IllegalArgumentException("value != expected.value: this=" + this + ", enumeration=" + enumeration + ", expected=" + expectedEnumeration + ", index=" + index);
    }
  }

  /**
   * May be null in memory: assignToDAO treats null as an empty list, while validate rejects it.
   */
  public List entries;

  public DbEnumeration() {
    this(-1);
  }

  public DbEnumeration(int id) {
    // Matches the ENUMERATION check in validate.
    super(id, DbDirectoryItem.Types.ENUMERATION);
  }

  public DbEnumeration(DbDirectoryItem item) {
    super(item);
  }

  public void assignToDAO(Object d, DAOContext context) throws Exception {
    super.assignToDAO(d, context);

    EnumDAO dao = (EnumDAO)d;

    List daoEntries = new ArrayList();

    if (entries != null) {
      for (int i = 0; i < this.entries.size(); i++) {
        Entry entry = (Entry)this.entries.get(i);
        // An id already in the DAO reuses that entry after loading it, and an unknown id gets a
        // new EnumEntryDAO.
        EnumEntryDAO daoEntry = dao.getEntries().getEntry(entry.id);

        if (daoEntry == null) {
          daoEntry = new EnumEntryDAO(entry.id);
        }
        else {
          daoEntry.load();
        }

        entry.assignToDAO(daoEntry, context);
        daoEntries.add(daoEntry);
      }
    }

    // The DAO gets only the rebuilt list: with DAO ids 1, 2, 3 and entries with ids 3, 1, the list
    // passed is [3, 1] and 2 is not in it.
    dao.getEntries().setEntries(daoEntries);
  }

  public void assignFromDAO(Object d, DAOContext context) throws Exception {
    super.assignFromDAO(d, context);

    EnumDAO dao = (EnumDAO)d;

    // A new list is made rather than the old one cleared, so a list handed out earlier keeps its
    // contents.
    this.entries = new ArrayList();

    for (EnumDAO.Entry.Iterator i = dao.getEntries().iterator(); i.hasNext();) {
      EnumEntryDAO daoEntry = i.next();

      // The id has to go through the constructor because Entry.assignFromDAO copies only the uuid
      // and the value.
      Entry entry = new Entry(daoEntry.getId());
      entry.assignFromDAO(daoEntry, context);

      this.entries.add(entry);
    }
  }

  public void validate() throws IllegalArgumentException {
    if (!DbObject.VALIDATE)
      return;

    if (this.directoryItem.itemType != DbDirectoryItem.Types.ENUMERATION)
      throw new IllegalArgumentException("directoryItem.itemType != DbDirectoryItem.Types.ENUMERATION: this=" + this);

    // This is checked before super.validate and the entry loop, so the loop never runs on a null
    // list.
    if (this.entries == null)
      throw new IllegalArgumentException("entries == null: this=" + this);

    super.validate();

    for (int i = 0; i < this.entries.size(); i++) {
      Entry e = (Entry)this.entries.get(i);
      e.validate(this, i);
    }
  }

  public void validate(DbObject expectedObject) throws IllegalArgumentException {
    super.validate(expectedObject);

    DbEnumeration expectedEnumeration = (DbEnumeration)expectedObject;

    // The loop length comes from this list, so entries beyond it in the expected list are not
    // compared by this loop.
    for (int i = 0; i < this.entries.size(); i++) {
      Entry e = (Entry)this.entries.get(i);
      e.validate(this, expectedEnumeration, i);
    }
  }
}
