package com.lansadex.content.data;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.error.DataDuplicateItemNameException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;

/**
 * The program's own API behind the licence check, on the seeded folders.
 */
public class SiteJobTest
{
  /**
   * Shared by every test in the class and set once in open(), so a test frees the names it makes
   * before it ends.
   */
  private static Site site;
  private static Folder root;

  @BeforeAll
  static void open() throws Exception
  {
    site = TestSystem.site();
    // Items are created and saved as the administrator, set before any test makes one.
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    root = site.getRootFolder();
  }

  public static Folder folder(Folder parent, String name) throws Exception
  {
    // Each change is saved and then cancelled. A later change starts with edit(), as the rename
    // below does.
    Folder folder = parent.getSite().createFolder();
    folder.setContainer(parent);
    folder.setName(name);
    folder.save();
    folder.cancel();
    return folder;
  }

  @Test
  void folderIsCreatedRenamedMovedAndDeleted() throws Exception
  {
    // The root folder has a container of its own, named "Content".
    assertEquals("Content", root.getContainer().getName());
    Folder a = folder(root, "folder A");
    Folder b = folder(root, "folder B");
    b.edit();
    b.setName("folder B2");
    b.setContainer(a);
    b.save();
    b.cancel();
    // Read afresh by id, so the name and container checked are the stored ones, not the local
    // object's.
    Folder moved = site.getUniqueFolder(b.getUniqueId());
    assertEquals("folder B2", moved.getName());
    assertEquals(a.getUniqueId(), moved.getContainer().getUniqueId());
    // The path starts below the root, with the given separator: "/folder A/folder B2".
    assertEquals("/folder A/folder B2", moved.getPath("/"));
    moved.delete();
    assertThrows(DataItemIdNotFoundException.class, () -> site.getUniqueObject(b.getUniqueId()));
    // "folder A" still exists under the root, so a second folder of that name is refused.
    assertThrows(DataDuplicateItemNameException.class, () -> folder(root, "folder A"));
    // Deleted last, so the name is free again for other tests on the shared site.
    a.delete();
  }

  /**
   * Six properties named p0 to p5 in the order of keys. The item tests set values by index: 0
   * short text, 1 long text, 2 integer, 3 boolean, 4 real, 5 date.
   */
  public static ContentType type(Folder folder, String name) throws Exception
  {
    Site site = folder.getSite();
    ContentType type = site.getContentTypeToolbox().createContentType();
    type.setContainer(folder);
    type.setName(name);
    List properties = new ArrayList();
    String[] keys = { "type.text.short", "type.text.long", "type.integer", "type.boolean", "type.real", "type.date" };
    for (int i = 0; i < keys.length; i++) {
      StructuredType.Property property = type.createProperty(site.getContentTypeToolbox().getTypeByKey(keys[i]));
      property.setName("p" + i);
      properties.add(property);
    }
    type.setPropertyList(properties);
    type.save();
    type.cancel();
    return type;
  }

  /** A selection list of Red and Green. */
  static SelectionList colours(Folder folder, String name) throws Exception
  {
    SelectionList colours = folder.getSite().getSelectionListToolbox().createSelectionList();
    colours.setContainer(folder);
    colours.setName(name);
    // The items keep this order: Red, then Green.
    colours.setItemList(List.of(colours.createItem("Red"), colours.createItem("Green")));
    colours.save();
    colours.cancel();
    return colours;
  }

  public static ContentItem item(Folder folder, ContentType type, String name) throws Exception
  {
    ContentItem item = folder.getSite().getContentItemToolbox().createContentItem(type);
    item.setContainer(folder);
    item.setName(name);
    item.save();
    item.cancel();
    return item;
  }

  @Test
  void itemIsSavedReadCheckedInComparedAndDeleted() throws Exception
  {
    Folder folder = folder(root, "items");
    SelectionList colours = colours(folder, "colours");
    ContentType type = type(folder, "type");
    type.edit();
    // A new list holds the six properties plus the selection at index 6, which makes the seven
    // checked below.
    List properties = new ArrayList(type.getPropertyList());
    StructuredType.Property colour = type.createProperty(colours);
    colour.setName("colour");
    properties.add(colour);
    type.setPropertyList(properties);
    type.save();
    type.cancel();
    // Counted on the type read back by id, so it reflects what was saved.
    assertEquals(7, ((ContentType)site.getUniqueObject(type.getUniqueId())).getPropertyList().size());

    ContentItem item = site.getContentItemToolbox().createContentItem(type);
    item.setContainer(folder);
    item.setName("item");
    Date date = new Date(1700000000000L);
    // One value for each property index from 0 to 6. The date is a fixed instant so it compares
    // equal after the round trip, and the selection value is a list of item names.
    Object[] values = { "short", "long text", Integer.valueOf(42), Boolean.TRUE, Double.valueOf(1.5), date, List.of("Green") };
    for (int i = 0; i < values.length; i++) {
      item.setPropertyValue(i, values[i]);
    }
    item.save();
    item.cancel();

    ContentItem read = (ContentItem)site.getUniqueObject(item.getUniqueId());
    for (int i = 0; i < values.length; i++) {
      assertEquals(values[i], read.getPropertyValue(i), "property " + i);
    }

    ActiveVersion active = (ActiveVersion)read.getVersion();
    // Two check-ins with an edit between them. Version 1 keeps 42, version 2 keeps 43, and three
    // versions are listed.
    active.checkout(true);
    active.checkin("first");
    read.edit();
    // Index 2 is the integer property.
    read.setPropertyValue(2, Integer.valueOf(43));
    read.save();
    read.cancel();
    active.checkin("second");
    active.uncheckout();

    Version version = read.getVersion();
    List all = version.getAllVersions();
    assertEquals(3, all.size());
    // Version numbers are made from strings through the site.
    Version first = version.getVersion(site.makeVersionNumber("1"));
    Version second = version.getVersion(site.makeVersionNumber("2"));
    assertEquals(Integer.valueOf(42), ((ContentItem)first.getContent()).getPropertyValue(2));
    assertEquals(Integer.valueOf(43), ((ContentItem)second.getContent()).getPropertyValue(2));

    read.delete();
    assertThrows(DataItemIdNotFoundException.class, () -> site.getUniqueObject(item.getUniqueId()));
    type.delete();
    folder.delete();
  }

  /** An item checked in keeps its collection and selection in each archived version; a check-out cancelled reverts. */
  @Test
  void oldVersionIsReadWithItsCollection() throws Exception
  {
    Folder folder = folder(root, "versions");
    SelectionList colours = colours(folder, "colours");
    ContentType type = type(folder, "type");
    type.edit();
    List properties = new ArrayList(type.getPropertyList());
    // The collection is appended at index 6 and the selection at 7, after the six properties from
    // type(). The names are set through those indexes.
    properties.add(type.createProperty(site.getContentTypeToolbox().getTypeByKey("type.collection")));
    ((StructuredType.Property)properties.get(6)).setName("members");
    properties.add(type.createProperty(colours));
    ((StructuredType.Property)properties.get(7)).setName("colour");
    type.setPropertyList(properties);
    type.save();
    type.cancel();
    // Another item of the same type, stored as the collection's only element.
    ContentItem member = item(folder, type, "member");
    ContentItem item = item(folder, type, "item");
    ActiveVersion active = (ActiveVersion)item.getVersion();
    active.checkout(true);
    item.edit();
    item.setPropertyValue(6, List.of(member));
    item.setPropertyValue(7, List.of("Red"));
    item.save();
    item.cancel();
    // Both check-ins come with no change between them, so version 1 must already hold the
    // collection and Red.
    active.checkin("first");
    active.checkin("second");

    ContentItem first = (ContentItem)item.getVersion().getVersion(site.makeVersionNumber("1")).getContent();
    assertEquals(List.of(member), first.getPropertyValue(6));
    assertEquals(List.of("Red"), first.getPropertyValue(7));

    // Green is saved while the item is checked out, and the check-out is then cancelled. Restoring
    // the latest archive must bring Red back.
    item.edit();
    item.setPropertyValue(7, List.of("Green"));
    item.save();
    item.cancel();
    active.uncheckout();
    active.checkout(true);
    active.getLatestArchive().restore(folder, "item");
    active.uncheckout();
    assertEquals(List.of("Red"), ((ContentItem)site.getUniqueObject(item.getUniqueId())).getPropertyValue(7));
  }

  /** A restart opens the site again over the database the first open made: its start-up runs once more. */
  @Test
  void siteOpensAgainOverItsDatabase() throws Exception
  {
    // Clearing this static flag makes the next DataAccess.getSite() run the site's start-up again
    // over the database already made. A null target works because the field is static.
    Field initialized = Class.forName("com.lansadex.content.data.impl.RdbiSiteRep").getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.setBoolean(null, false);
    // The seeded root folder keeps the name "Root" after the second start-up.
    assertEquals("Root", DataAccess.getSite().getRootFolder().getName());
  }
}
