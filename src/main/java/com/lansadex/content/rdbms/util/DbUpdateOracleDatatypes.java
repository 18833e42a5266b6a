/*
 * Converts Oracle text columns to NVARCHAR2 for an installation directory named on the command
 * line. run loads the installation's properties into the system properties, opens a JDBC
 * connection and stops unless the stored schema version equals RdbmsSchemaStatus.Version.latest.
 * Columns come from two sources: the schema definition XML, and the item tables listed in
 * PCSPROPERTIES and PCSPROPERTIESA. They are gathered into one list, sorted by table and name,
 * then altered one by one over the single connection. A failing column is logged and skipped, so a
 * run can leave some columns converted and others not.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.rdbms.RdbmsSchemaStatus;
import com.lansadex.content.rdbms.impl.ContentPersistence;
import com.lansadex.content.rdbms.schema.Tables;
import com.lansadex.content.util.config.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Update Oracle columns to use NVARCHAR2 datatypes.
 */
public class DbUpdateOracleDatatypes
{
   /**
    * Autoflushing writer on System.out, shared by every log overload.
    */
   private static PrintWriter log = new PrintWriter(System.out, true);

   private File installPath;
   private File configPath;
   private Connection connection;

   public static void main(String[] args) throws Exception
   {
      // Without an argument the program exits with status 1; otherwise args[0] is resolved to a
      // canonical path.
      if (args.length == 0)
      {
         log("Missing installing path");
         System.exit(1);
      }

      File installPath = new File(args[0]).getCanonicalFile();
      new DbUpdateOracleDatatypes().run(installPath);
      System.exit(0);
   }

   public void run(File installPath) throws Exception
   {
      this.installPath = installPath;
      // Both the properties file and the schema XML are read from installPath/settings/config.
      this.configPath = new File(installPath, "settings/config");

      // Must run before getConnection, which reads its connection settings from the loaded
      // properties; getItemColumns in turn needs the open connection.
      readProperties();

      this.connection = getConnection();

      List columns = new ArrayList();
      getBaseColumns(columns);
      getItemColumns(columns);
      // Sorting uses Column.compareTo, first by table and then by column name; duplicates from the
      // two sources stay in the list.
      Collections.sort(columns);
      updateColumns(columns);

      connection.close();

      log("Oracle datatypes updated");
   }

   private void readProperties() throws Exception
   {
      File file = new File(configPath, "content.properties");

      // com.lansadex.configFile overrides the default content.properties; the loaded values go
      // straight into the system properties, so later lookups use System.getProperty.
      String path = System.getProperty("com.lansadex.configFile");
      if (path != null)
         file = new File(path);

      log("Reading configuration properties: " + file);
      InputStream in = new FileInputStream(file);
      Properties props = System.getProperties();
      // Loading into the system properties overwrites any key that is already set with the file's
      // value.
      props.load(in);
      in.close();

      // Loaded after the main file, so its keys override main-file keys of the same name.
      path = System.getProperty("com.lansadex.customConfigFile");
      if (path != null)
      {
         file = new File(path);
         log("Reading custom configuration properties: " + file);
         in = new FileInputStream(file);
         System.getProperties().load(in);
         in.close();
      }
   }

   private Connection getConnection() throws Exception
   {
      Settings settings = ContentPersistence.getInstance().getSettings();

      // The host comes from ContentPersistence settings and the other values from system
      // properties, each trimmed and required to be non-blank. For example, host db1, port 1521
      // and sid ORCL give jdbc:oracle:thin:@db1:1521:ORCL.
      String host = settings.getProperty("com.lansadex.content.rdbms.ConnectionHost", "").trim();
      String port = System.getProperty("com.lansadex.content.rdbms.ConnectionPort", "").trim();
      String sid = System.getProperty("com.lansadex.content.rdbms.ConnectionDatabase", "").trim();
      String url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
      String user = System.getProperty("javax.jdo.option.ConnectionUserName", "").trim();
      String password = System.getProperty("javax.jdo.option.ConnectionPassword", "").trim();

      if (host.length() == 0)
         throw new Exception("Missing configuration file's database host name: com.lansadex.content.rdbms.ConnectionHost");
      if (port.length() == 0)
         throw new Exception("Missing configuration file's database port: com.lansadex.content.rdbms.ConnectionPort");
      if (sid.length() == 0)
         throw new Exception("Missing configuration file's database sid: com.lansadex.content.rdbms.ConnectionDatabase");
      if (user.length() == 0)
         throw new Exception("Missing configuration file's database user name: javax.jdo.option.ConnectionUserName");
      if (password.length() == 0)
         throw new Exception("Missing configuration file's database password: javax.jdo.option.ConnectionPassword");

      log("Loading Oracle JDBC driver");
      Class.forName("oracle.jdbc.driver.OracleDriver");

      log("Connecting to database: " + url + " [" + user + "]");
      Connection connection = DriverManager.getConnection(url, user, password);

      Statement stmt = connection.createStatement();
      // Reads the first row of PCSSYSTEM; a version mismatch throws before any column is touched.
      ResultSet results = stmt.executeQuery("SELECT SCHEMAVERSION FROM PCSSYSTEM");
      results.next();
      int version = results.getInt(1);
      results.close();
      stmt.close();
      log("Database schema version: " + version);
      if (version != RdbmsSchemaStatus.Version.latest)
         throw new Exception("Database schema version does not match expected version: " + RdbmsSchemaStatus.Version.latest);

      return connection;
   }

   private void getBaseColumns(List columns) throws Exception
   {
      Map namespaces = new HashMap();
      // Binds the s prefix to the schema namespace on the factory so that the XPath expressions
      // below resolve.
      namespaces.put("s", "http://www.lansadex.com/content/rdbms/schema");
      DocumentFactory factory = DocumentFactory.getInstance();
      factory.setXPathNamespaceURIs(namespaces);

      SAXReader reader = new SAXReader();
      reader.setDocumentFactory(factory);

      File file = new File(configPath, "rdbms.schema.xml");
      log("Reading schema definition: " + file);
      Document document = reader.read(file);

      String version = document.valueOf("/s:schema/@version");
      if (version != null)
         version = version.trim();
      if (version == null || version.length() == 0)
         throw new Exception("Missing schema version number");
      log("Schema definition version: " + version);
      // Compared as trimmed text, so a version attribute of "07" would not match 7.
      if (!version.equals(String.valueOf(RdbmsSchemaStatus.Version.latest)))
         throw new Exception("Schema definition version does not match expected version: " + RdbmsSchemaStatus.Version.latest);

      // The first pass covers live tables and their NAME or SHORT_TEXT columns. An absent active,
      // national or variable attribute counts as true, and only an explicit 'false' excludes a
      // column.
      String predicate =
          "(@type='NAME' or @type='SHORT_TEXT') and not(@active='false') and not(@national='false') and not(@variable='false')";
      String path = "/s:schema/s:table/s:column[" + predicate + "]";
      getBaseColumns(columns, document, path, "");

      // The second pass covers tables and columns not marked archived='false' and appends "A" to
      // the table name, so table X becomes XA. The active attribute is not checked here.
      predicate =
          "not(@archived='false')";
      path = "/s:schema/s:table[" + predicate + "]";
      predicate =
          "(@type='NAME' or @type='SHORT_TEXT') and not(@archived='false') and not(@national='false') and not(@variable='false')";
      path += "/s:column[" + predicate + "]";
      getBaseColumns(columns, document, path, "A");
   }

   private void getBaseColumns(List columns, Document document, String path, String suffix) throws Exception
   {
      for (Iterator iter = document.selectNodes(path).iterator(); iter.hasNext(); )
      {
         Element node = (Element)iter.next();
         // The table name comes from the column element's parent table element.
         String table = node.getParent().attributeValue("name");
         String name = node.attributeValue("name");

         if (table != null)
            table = table.trim();
         if (name != null)
            name = name.trim();

         if (table == null || table.length() == 0)
            throw new Exception("Missing table name: " + node.getUniquePath());
         if (name == null || name.length() == 0)
            throw new Exception("Missing column name: " + node.getUniquePath());

         // A column without a length attribute defaults to 255; a non-numeric value throws
         // NumberFormatException and ends the run.
         int length = 255;

         String value = node.attributeValue("length");
         if (value != null)
         {
            value = value.trim();
            if (value.length() > 0)
               length = Integer.parseInt(value);
         }
         columns.add(new Column(table + suffix, name, length));
      }
   }

   private void getItemColumns(List columns) throws Exception
   {
      log("Querying database for data entry templates to update");
      // The empty suffix queries PCSPROPERTIES and the "A" suffix queries PCSPROPERTIESA, matching
      // the archive tables found by getBaseColumns.
      getItemColumns(columns, "");
      getItemColumns(columns, "A");
   }

   private void getItemColumns(List columns, String suffix) throws Exception
   {
      Statement stmt = connection.createStatement();
      // DISTINCT drops repeated rows within one table; each row's table name is
      // Tables.itemTableName for its TYPEID plus the same suffix.
      ResultSet results = stmt.executeQuery(
          "SELECT DISTINCT TYPEID, PROPERTYTYPE, COLUMNNAME FROM PCSPROPERTIES" + suffix + " " +
          "WHERE PROPERTYTYPE IN (" +
          0 + ", " +
          5 + ", " +
          4 + ")");

      while (results.next())
      {
         int typeId = results.getInt(1);
         int type = results.getInt(2);
         String columnName = results.getString(3);
         String tableName = Tables.itemTableName(typeId) + suffix;

         // Type 0 maps to one column under its own name, while types 4 and 5 map to two, so column
         // DOC gives DOCFILENAME and DOCFILEPATH, all at length 255.
         if (type == 0)
            columns.add(new Column(tableName, columnName, 255));
         else // the other property types store a file name and path
         {
            columns.add(new Column(tableName, columnName + "FILENAME", 255));
            columns.add(new Column(tableName, columnName + "FILEPATH", 255));
         }
      }

      results.close();
      stmt.close();
   }

   private void updateColumns(List columns) throws Exception
   {
      log("Columns to update:");
      log(columns);

      Statement stmt = connection.createStatement();

      for (Iterator iter = columns.iterator(); iter.hasNext(); )
      {
         Column column = (Column)iter.next();

         log("Updating column: " + column);

         try
         {
            // Each column goes through three steps: widen to three times its length, cut every
            // non-null value to that length in characters, then narrow to the length. For length
            // 255 that is NVARCHAR2(765), SUBSTR(value, 1, 255), then NVARCHAR2(255), so no stored
            // value exceeds the target when the column is narrowed.
            stmt.executeUpdate(
                "ALTER TABLE " + column.getTable() + " " +
                "MODIFY (" + column.getName() + " NVARCHAR2(" + (3 * column.getLength()) + "))");

            stmt.executeUpdate(
                "UPDATE " + column.getTable() + " " +
                "SET " + column.getName() + " = SUBSTR(" + column.getName() + ", 1, " + column.getLength() + ") " +
                "WHERE " + column.getName() + " IS NOT NULL");

            stmt.executeUpdate(
                "ALTER TABLE " + column.getTable() + " " +
                "MODIFY (" + column.getName() + " NVARCHAR2(" + column.getLength() + "))");
         }
         catch (Exception e)
         {
            // Steps already done for this column stay in place; a fresh Statement replaces the old
            // one and the loop moves on to the next column.
            log("Column update failed: " + column + ": " + e.toString());
            try { stmt.close(); } catch (Throwable thr) {}
            stmt = connection.createStatement();
         }
      }

      stmt.close();
   }

   private void log(List list)
   {
      // Prints one line per element using its toString.
      for (Iterator iter = list.iterator(); iter.hasNext(); )
         log(iter.next());
   }

   private static void log(long o)
   {
      log.println(o);
   }

   private static void log(Object o)
   {
      log.println(o);
   }

   private static void log()
   {
      log.println();
   }


   /**
    * Table and column names are stored upper-cased, so equals, hashCode and compareTo ignore the
    * case they were given in; length takes no part in any of them.
    */
   private static class Column implements Comparable
   {
      private static final int LENGTH = 255;
      private String table;
      private String name;
      private int length;

      public Column(String table, String name, int length)
      {
         setTable(table);
         setName(name);
         setLength(length);
      }
      public String getTable()
      {
          return table;
      }

      public void setTable(String table)
      {
          this.table = table.toUpperCase();
      }

      public String getName()
      {
          return name;
      }

      public void setName(String name)
      {
          this.name = name.toUpperCase();
      }

      public int getLength()
      {
          return length;
      }

      public void setLength(int length)
      {
          this.length = length;
      }

      public boolean equals(Object other)
      {
         try
         {
            Column column = (Column)other;
            // A null or non-Column argument fails at the cast or the field access, and the method
            // returns false.
            return table.equals(column.table) && name.equals(column.name);
         }
         catch (Exception e)
         {
            return false;
         }
      }

      public int compareTo(Object other)
      {
         Column column = (Column)other;
         int c = table.compareTo(column.table);
         return (c != 0) ? c : name.compareTo(column.name);
      }

      public int hashCode()
      {
         // Built from the same two fields as equals, so equal columns hash alike.
         return (table.hashCode() << 16) + name.hashCode();
      }

      public String toString()
      {
         // A column NAME of table T with length 255 prints as T.NAME(255).
         return (table + "." + name + "(" + length + ")");
      }
   }
}
