package com.lansadex.content.service.om;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.app.PackageSettings;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.service.om.client.MigrationSession;
import com.lansadex.content.service.om.server.MigrationServer;
import com.lansadex.content.service.om.server.Operation;
import com.lansadex.content.service.om.server.PortalObjectMigrationWebService;
import com.lansadex.remote.migration.MigrationStatus;
import com.lansadex.remote.sci.TypeNamespace;
import com.lansadex.remote.util.NamedValue;
import com.lansadex.remote.util.NamedValueMap;

/**
 * Migration: the portal's part played here. It fills the export page,
 * has the provider export a section with its content to a zip archive under the export path,
 * checks the archive, and imports it back after the section was deleted.
 */
class MigrationTest
{
  private static Site site;
  private static Folder section;
  private static ContentItem item;

  @BeforeAll
  static void open() throws Exception
  {
    site = TestSystem.site();
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    section = folder(site.getRootFolder(), "section");
    sub = folder(section, "sub");
    type = site.getContentTypeToolbox().createContentType();
    type.setContainer(section);
    type.setName("type");
    StructuredType.Property property = type.createProperty(site.getContentTypeToolbox().getTypeByKey("type.text.short"));
    property.setName("title");
    type.setPropertyList(new ArrayList(Collections.singletonList(property)));
    type.save();
    type.cancel();
    item = site.getContentItemToolbox().createContentItem(type);
    item.setContainer(sub);
    item.setName("item");
    item.setPropertyValue(0, "migrated");
    item.save();
    item.cancel();
    export();
  }

  private static Folder folder(Folder parent, String name) throws Exception
  {
    Folder folder = site.createFolder();
    folder.setContainer(parent);
    folder.setName(name);
    folder.save();
    folder.cancel();
    return folder;
  }

  private static Folder sub;
  private static ContentType type;
  private static PortalObjectMigrationWebService provider = new PortalObjectMigrationWebService();
  private static String exportId;

  /** The portal's export page posts the chosen folders; the provider writes them to an archive. */
  private static void export() throws Exception
  {
    CSIMigrationEditor editor = new CSIMigrationEditor();
    editor.initialize("en_us", TypeNamespace.NS_MIGRATION_EXPORT, new NamedValueMap());
    NamedValueMap chosen = new NamedValueMap();
    chosen.put("FOLDERIDS", section.getUUID());
    chosen.put("FOLDERNAMES", "section");
    chosen.put(section.getUUID() + "_CONTENT", "1");
    assertTrue(editor.getPages()[0].getContent(0, chosen).contains("XUI_STRING_" + section.getUUID() + "_CONTENT\" value=\"1\""));

    String id = section.getUniqueId().uniqueString();
    exportId = provider.exportPackage(new NamedValue[] { new NamedValue("FOLDERIDS", id), new NamedValue(id + "_CONTENT", "1"),
        new NamedValue(id + "_META", "1"), new NamedValue(id + "_SUB", "1") }, new int[0], new int[0]);
    assertEquals(MigrationStatus.SUCCESS, provider.getStatus());
  }

  @Test
  void archiveHoldsTheSectionTreeAndItsIndex() throws Exception
  {
    try (ZipFile zip = new ZipFile(new File(Operation.getExportPath(), exportId + ".zip"))) {
      Set names = new TreeSet();
      zip.stream().forEach(e -> names.add(e.getName()));
      String itemEntry = "section/sub/item." + item.getId() + ".CONTENT_ITEM.xml";
      assertEquals(new TreeSet(Arrays.asList("entries.xml", "section." + section.getId() + ".FOLDER.xml",
          "section/sub." + sub.getId() + ".FOLDER.xml", itemEntry,
          "section/type." + type.getId() + ".CONTENT_TYPE.xml")), names);
      assertTrue(new SAXReader().read(zip.getInputStream(zip.getEntry(itemEntry))).asXML().contains("migrated"));

      Element entries = new SAXReader().read(zip.getInputStream(zip.getEntry("entries.xml"))).getRootElement();
      Element sectionEntry = entries.element("sections").element("section");
      assertEquals(section.getUUID(), sectionEntry.attributeValue("uuid"));
      assertEquals("true", sectionEntry.attributeValue("content"));
      Set required = new TreeSet();
      for (Iterator i = entries.element("all").elementIterator(); i.hasNext();) {
        Element entry = (Element)i.next();
        for (Iterator r = entry.element("references").elementIterator(); r.hasNext();) {
          Element reference = (Element)r.next();
          if (itemEntry.equals(entry.attributeValue("name")) && "true".equals(reference.attributeValue("required")))
            required.add(reference.attributeValue("uuid"));
        }
      }
      assertEquals(new TreeSet(Arrays.asList(type.getUUID(), sub.getUUID())), required);
    }
  }

  @Test
  void metadataOfANestedFolderIsExported() throws Exception
  {
    Folder nested = folder(folder(site.getRootFolder(), "top"), "nested");
    String id = nested.getUniqueId().uniqueString();
    String metadataId = provider.exportPackage(new NamedValue[] { new NamedValue("FOLDERIDS", id), new NamedValue(id + "_META", "1") },
        new int[0], new int[0]);
    String entry = "nested." + nested.getId() + ".FOLDER.xml";
    try (ZipFile zip = new ZipFile(new File(Operation.getExportPath(), metadataId + ".zip"))) {
      assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(entry)));
    }
  }

  /** Nested folders asked for with their content only, or their metadata only, get just that. */
  @Test
  void nestedFoldersGetWhatIsAskedFor() throws Exception
  {
    Folder proxied = folder(site.getRootFolder(), "proxied");
    Folder content = folder(proxied, "content"), metadata = folder(proxied, "metadata");
    ContentItem left = site.getContentItemToolbox().createContentItem(type);
    left.setContainer(metadata);
    left.setName("left");
    left.save();
    left.cancel();
    String c = content.getUniqueId().uniqueString(), m = metadata.getUniqueId().uniqueString();
    String bothId = provider.exportPackage(new NamedValue[] { new NamedValue("FOLDERIDS", c + "," + m),
        new NamedValue(c + "_CONTENT", "1"), new NamedValue(m + "_META", "1") }, new int[0], new int[0]);
    try (ZipFile zip = new ZipFile(new File(Operation.getExportPath(), bothId + ".zip"))) {
      String contentEntry = "proxied/content." + content.getId() + ".FOLDER.xml";
      assertFalse(new SAXReader().read(zip.getInputStream(zip.getEntry(contentEntry))).asXML().contains("<security>"));
      assertNotNull(zip.getEntry("proxied/metadata." + metadata.getId() + ".FOLDER.xml"));
      assertNull(zip.getEntry("proxied/metadata/left." + left.getId() + ".CONTENT_ITEM.xml"));
    }
  }

  @Test
  void archiveIsCheckedAndImportedBackAfterTheSectionIsDeleted() throws Exception
  {
    List checked = new MigrationServer().checkItems(new MigrationSession(1), exportId);
    assertEquals("section", ((MigrationItem)checked.get(0)).getName());
    assertTrue(((MigrationItem)checked.get(0)).isMigrateContent());

    section.delete();
    assertEquals(0, provider.importPackage(new NamedValue[] { new NamedValue("OVERWRITEFOLDERS", "1") }, exportId));
    ContentItem back = (ContentItem)site.getUniqueObject(item.getUUID());
    assertEquals("migrated", back.getPropertyValue(0));
    assertEquals("/section/sub", back.getContainer().getPath("/"));
  }

  /** A folder's attributes kept as serialized objects come back on import only when of classes the program writes there. */
  @Test
  void importReadsSerializedAttributesOfTheProgramsClassesOnly() throws Exception
  {
    PackageSettings settings = new PackageSettings();
    settings.setPortletParentFolder(site.getRootFolder());
    Folder folder = attributes("attributes", "settings", settings);
    site.importDocument(folder.exportDocument());
    Folder back = (Folder)site.getUniqueObject(folder.getUUID());
    assertEquals(site.getRootFolder().getUUID(), ((PackageSettings)back.getKeyedAttribute("settings")).getPortletParentFolder().getUUID());

    Document other = attributes("address", "address", new URI("http://localhost/")).exportDocument();
    assertTrue(other.asXML().contains("class=\"java.net.URI\""));
    assertThrows(DataException.class, () -> site.importDocument(other));
  }

  private static Folder attributes(String name, String key, Object value) throws Exception
  {
    Folder folder = site.createFolder();
    folder.setContainer(site.getRootFolder());
    folder.setName(name);
    folder.setKeyedAttribute(key, value);
    folder.save();
    folder.cancel();
    return folder;
  }
}
