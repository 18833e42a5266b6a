package com.lansadex.content.rdbms.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.Names;
import com.lansadex.content.TestSystem;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsApi.SystemIds;
import com.lansadex.content.rdbms.RdbmsSchemaStatus;

/** Reading rdbms.schema.xml: tables, keys and column types; seed records with symbolic and dynamic values. */
class DefinitionTest
{
  /**
   * A fixed time, so dynamic date values in the seed records compare exactly.
   */
  private static final Date NOW = new Date(1_000_000_000_000L);

  private static Definition definition;

  @BeforeAll
  static void read() throws Exception
  {
    TestSystem.configure();
    // Supplies the dynamic values that seed records evaluate: the private-database flag and the
    // current time.
    definition = new Definition(new Definition.DynamicSource()
    {
      public boolean isPrivateDatabase()
      {
        return true;
      }

      public Date getNow()
      {
        return NOW;
      }
    });
  }

  @Test
  void tablesKeysAndColumns()
  {
    assertEquals(RdbmsSchemaStatus.Version.LATEST, definition.getVersion());
    Definitions.Table directory = definition.getTable("PCSDIRECTORY");
    Definitions.IndexColumn id = (Definitions.IndexColumn)directory.getPrimaryKey().getColumns().get(0);
    Definitions.IndexColumn version = (Definitions.IndexColumn)directory.getPrimaryKey().getColumns().get(1);
    assertEquals("DIRECTORYID", id.getTableColumn().getName());
    assertTrue(id.isActive() && id.isArchived());
    // Only the first key column is active; the second is not.
    assertFalse(version.isActive());

    Definitions.Table.Column name = directory.getColumn("ITEMNAME");
    assertEquals(Fields.NAME, name.getType());
    assertTrue(name.isNational() && name.isVariable() && !name.allowsNulls());
    assertTrue(directory.getColumn("DATABYTES").allowsNulls());
    assertFalse(directory.getColumn("OWNERID").isArchived());
    // The default is evaluated, not read back as text.
    assertEquals(-1, directory.getColumn("ITEMMETAVERSION").getDefaultValue().evaluate());
  }

  @Test
  void seedRecordsResolveSystemIdsAndDynamicValues()
  {
    Map<Object, Map<String, Object>> folders = new HashMap<>();
    Map<String, Object> system = null;
    for (Object r : definition.getRecords()) {
      Definitions.Record record = (Definitions.Record)r;
      Map<String, Object> values = new HashMap<>();
      for (Object v : record.getValues()) {
        Definitions.AbstractValue value = (Definitions.AbstractValue)v;
        values.put(value.getColumn().getName(), value.evaluate());
      }
      String table = record.getTable().getName();
      if (table.equals("PCSSYSTEM")) {
        system = values;
      }
      else if (table.equals("PCSDIRECTORY") && values.get("ITEMTYPE").equals(DbDirectoryItem.Types.FOLDER)) {
        folders.put(values.get("DIRECTORYID"), values);
      }
    }
    // With no PCSSYSTEM seed row, system stays null and this line fails.
    assertEquals(RdbmsSchemaStatus.Version.LATEST, system.get("SCHEMAVERSION"));
    assertEquals(NOW, system.get("CREATEDDATE"));
    assertEquals(Boolean.TRUE, system.get("PRIVATEDATABASE"));

    // The ints box to Integer, so these lookups match only if DIRECTORYID evaluates to Integer.
    for (int folderId : new int[] { 3, 4, 5, 6, 9, 20, 30, 38, 39, 1000 }) {
      assertTrue(folders.containsKey(folderId), "folder " + folderId);
    }
    Map<String, Object> root = folders.get(SystemIds.ROOT_FOLDER);
    // The content folder's parent is the system folder.
    assertEquals(SystemIds.SYSTEM_FOLDER, folders.get(SystemIds.CONTENT_FOLDER).get("FOLDERID"));
    assertEquals(SystemIds.ROOT_FOLDER_UUID, root.get("UUID"));
    assertEquals(Names.translate("Root"), root.get("CANONICALNAME"));
    assertEquals(NOW, root.get("MODIFIEDDATE"));
  }
}
