/*
 * Loads the rdbms schema definition XML from the property-files location and exposes its tables,
 * records, updates, statements and remove rules. The constructor parses the file with JDOM, checks
 * that the schema version matches the code's expected version and any revision element, and builds
 * Definitions objects for each child element. Table, primary-key and index names are cross-checked
 * as it goes. The static helpers read typed attributes and report errors with the element's path
 * and the file path. These helpers are called by the Definitions classes during that parse.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.RdbmsSchemaStatus;
import com.lansadex.content.rdbms.impl.RdbmsSysprop;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.util.Trace;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class Definition
{
  /**
   * Stored only for callers of getDynamicSource; parsing does not use it.
   */
  private DynamicSource dynamicSource;
  private Definitions.Root root;
  
  public Definition(DynamicSource dynamicSource)
    throws DataException
  {
    this.dynamicSource = dynamicSource;
    try
    {
      File file = new File(filePath);
      Document document = new SAXBuilder().build(file);
      Namespace ns = null;
      Element docRoot = document.getRootElement();
      
      // Children are looked up in the root element's own namespace, so a namespaced file still
      // matches its table, record and other child elements.
      ns = docRoot.getNamespace();
      
      this.root = new Definitions.Root(this, docRoot);
      // The file's version must equal both the literal 105 and RdbmsSchemaStatus.Version.latest. A
      // mismatch stops loading with a rebuild message.
      if (this.root.getVersion() != 105) {
        throw new DataDatabaseException(new StringBuffer().append("The schema version value of ").append(this.root.getVersion()).append(" in file \"").append(filePath).append("\" ").append("does not match the source code's SchemaStatus.Version.LATEST ").append("value of ").append(105).append(".  A full rebuild ").append("of all source files may be required.").toString());
      }
      if (this.root.getVersion() != RdbmsSchemaStatus.Version.latest) {
        throw new DataDatabaseException(new StringBuffer().append("The schema version value of ").append(this.root.getVersion()).append(" in file \"").append(filePath).append("\" ").append("does not match the source code's SchemaStatus.Version.latest ").append("value of ").append(RdbmsSchemaStatus.Version.latest).append(".  A full rebuild ").append("of all source files is required.").toString());
      }
      Element revision = docRoot.getChild("revision", ns);
      // The revision element is optional, but when present its version attribute is required and
      // must equal the root version.
      if (revision != null)
      {
        int version = getInteger(revision, "version");
        if (this.root.getVersion() != version) {
          throw new DataDatabaseException(new StringBuffer().append("The schema version value of ").append(this.root.getVersion()).append(" does not match the most ").append("recent revision version value of ").append(version).append(" in ").append("file \"").append(filePath).append("\".").toString());
        }
      }
      // Holds upper-cased names, so "ix_item" and "IX_ITEM" collide. It is shared by primary keys
      // and indexes across every table, so a primary key and an index in different tables also may
      // not share a name.
      Set indexNames = new HashSet();
      for (Iterator i = docRoot.getChildren("table", ns).iterator(); i.hasNext();)
      {
        Definitions.Table table = new Definitions.Table(this.root, (Element)i.next());
        this.tables.add(table);
        // Lookup by exact name for getTable. A second table with the same name replaces the first
        // here, though both stay in the tables list.
        this.names.put(table.getName(), table);
        Definitions.PrimaryKey pk = table.getPrimaryKey();
        if ((pk != null) && (!indexNames.add(pk.getName().toUpperCase()))) {
          throw new DataDatabaseException(new StringBuffer().append("Primary key name of \"").append(pk.getName()).append("\" is ").append("used in two or more tables for primary keys or ").append("indexes.  For compatibility with Oracle databases, ").append("primary key and index names must be unique across ").append("all tables in file \"").append(filePath).append("\".").toString());
        }
        for (Iterator i2 = table.getIndexes().iterator(); i2.hasNext();)
        {
          Definitions.Index ix = (Definitions.Index)i2.next();
          if (!indexNames.add(ix.getName().toUpperCase())) {
            throw new DataDatabaseException(new StringBuffer().append("Index name of \"").append(ix.getName()).append("\" is ").append("used in two or more tables for primary keys or ").append("indexes.  For compatibility with Oracle databases, ").append("primary key and index names must be unique across ").append("all tables in file \"").append(filePath).append("\".").toString());
          }
        }
      }
      for (Iterator i = docRoot.getChildren("record", ns).iterator(); i.hasNext();)
      {
        Definitions.Record record = new Definitions.Record(this.root, (Element)i.next());
        this.records.add(record);
      }
      for (Iterator i = docRoot.getChildren("update", ns).iterator(); i.hasNext();)
      {
        Definitions.Update update = new Definitions.Update(this.root, (Element)i.next());
        this.updates.add(update);
      }
      for (Iterator i = docRoot.getChildren("statement", ns).iterator(); i.hasNext();)
      {
        Definitions.Statement statement = new Definitions.Statement(this.root, (Element)i.next());
        this.statements.add(statement);
      }
      // getChild returns null when there is no remove element, and that null is passed straight to
      // Removes.
      this.removes = new Definitions.Removes(this.root, docRoot.getChild("remove", ns));
      if (tracing) {
        new Trace().writer(log).write(trace());
      }
    }
    catch (DataException e)
    {
      // Errors already raised as DataException pass through untouched. Any other failure, such as
      // a parse or I/O error, is printed to the debug stream and replaced with a generic load
      // error naming the file.
      throw e;
    }
    catch (Exception e)
    {
      e.printStackTrace(ContentSystem.debug);
      throw new DataDatabaseException(new StringBuffer().append("Error loading rdbms schema definition from ").append(filePath).toString());
    }
  }
  
  public DynamicSource getDynamicSource()
  {
    return this.dynamicSource;
  }
  
  public Definitions.Root getRoot()
  {
    return this.root;
  }
  
  public int getVersion()
  {
    return this.root.getVersion();
  }
  
  public List getTables()
  {
    return this.tables;
  }
  
  public Definitions.Table getTable(String name)
  {
    return (Definitions.Table)this.names.get(name);
  }
  
  public List getRecords()
  {
    return this.records;
  }
  
  public List getUpdates()
  {
    return this.updates;
  }
  
  public List getStatements()
  {
    return this.statements;
  }
  
  public Definitions.Removes getRemoves()
  {
    return this.removes;
  }
  
  /**
   * Builds a diagnostic XML tree with the root's trace element as parent and the traces of all
   * loaded parts appended. It needs the constructor to have finished, since getRemoves is
   * dereferenced.
   */
  public Element trace()
  {
    Element e = getRoot().trace();
    Trace.trace(e, getTables());
    Trace.trace(e, getRecords());
    Trace.trace(e, getUpdates());
    Trace.trace(e, getStatements());
    e.addContent(getRemoves().trace());
    
    return e;
  }
  
  /**
   * Walks up from the element to just below the document root, prefixing each name and adding its
   * name attribute when present. For example, column name="id" inside table name="items" gives
   * table("items").column("id"). An element that is the root, or null, gives "".
   */
  static String getPath(Element element)
  {
    String path = "";
    while ((element != null) && (!element.isRootElement()))
    {
      if (path.length() > 0) {
        path = new StringBuffer().append(".").append(path).toString();
      }
      String name = element.getName();
      if (element.getAttribute("name") != null) {
        name = new StringBuffer().append(name).append("(\"").append(element.getAttribute("name").getValue()).append("\")").toString();
      }
      path = new StringBuffer().append(name).append(path).toString();
      
      element = element.getParent();
    }
    return path;
  }
  
  static String getString(Element element, String name)
    throws Exception
  {
    Attribute attribute = element.getAttribute(name);
    if (attribute == null) {
      throw new DataDatabaseException(new StringBuffer().append("Required attribute '").append(name).append("' is missing from element '").append(getPath(element)).append("' in file \"").append(filePath).append("\"").toString());
    }
    String value = attribute.getValue();
    // Surrounding whitespace is trimmed from the attribute value.
    return value == null ? null : value.trim();
  }
  
  /**
   * Unlike the two-argument form, a missing attribute returns defaultValue instead of throwing.
   */
  static String getString(Element element, String name, String defaultValue)
  {
    Attribute attribute = element.getAttribute(name);
    if (attribute == null) {
      return defaultValue;
    }
    String value = attribute.getValue();
    return value == null ? null : value.trim();
  }
  
  static boolean getBoolean(Element element, String name)
    throws Exception
  {
    try
    {
      // A missing attribute makes getAttribute return null. The resulting NullPointerException is
      // caught below and reported as a missing required attribute.
      return element.getAttribute(name).getBooleanValue();
    }
    catch (DataConversionException x)
    {
      throw new DataDatabaseException(new StringBuffer().append("Invalid boolean value of \"").append(element.getAttribute(name).getValue()).append("\" for attribute '").append(name).append("' of element '").append(getPath(element)).append("' in file \"").append(filePath).append("\"").toString());
    }
    catch (NullPointerException x)
    {
      throw new DataDatabaseException(new StringBuffer().append("Required attribute '").append(name).append("' is missing from element '").append(getPath(element)).append("' in file \"").append(filePath).append("\"").toString());
    }
  }
  
  static boolean getBoolean(Element element, String name, boolean defaultValue)
    throws Exception
  {
    try
    {
      return element.getAttribute(name).getBooleanValue();
    }
    catch (DataConversionException x)
    {
      throw new DataDatabaseException(new StringBuffer().append("Invalid boolean value of \"").append(element.getAttribute(name).getValue()).append("\" for attribute '").append(name).append("' of element '").append(getPath(element)).append("' in file \"").append(filePath).append("\"").toString());
    }
    catch (NullPointerException x) {}
    return defaultValue;
  }
  
  static int getInteger(Element element, String name)
    throws Exception
  {
    try
    {
      // Follows the same pattern as getBoolean: an unparsable value and a missing attribute each
      // become a DataDatabaseException with the element path.
      return element.getAttribute(name).getIntValue();
    }
    catch (DataConversionException x)
    {
      throw new DataDatabaseException(new StringBuffer().append("Invalid integer value of \"").append(element.getAttribute(name).getValue()).append("\" for attribute '").append(name).append("' of element '").append(getPath(element)).append("' in file \"").append(filePath).append("\"").toString());
    }
    catch (NullPointerException x)
    {
      throw new DataDatabaseException(new StringBuffer().append("Required attribute '").append(name).append("' is missing from element '").append(getPath(element)).append("' in file \"").append(filePath).append("\"").toString());
    }
  }
  
  static int getInteger(Element element, String name, int defaultValue)
    throws Exception
  {
    try
    {
      return element.getAttribute(name).getIntValue();
    }
    catch (DataConversionException x)
    {
      throw new DataDatabaseException(new StringBuffer().append("Invalid integer value of \"").append(element.getAttribute(name).getValue()).append("\" for attribute '").append(name).append("' of element '").append(getPath(element)).append("' in file \"").append(filePath).append("\"").toString());
    }
    catch (NullPointerException x) {}
    return defaultValue;
  }
  
  /**
   * The path is fixed once by the static initializer, so every Definition reads the same file.
   */
  static String getFilePath()
  {
    return filePath;
  }
  
  static void log(Object o)
  {
    log.println(o);
  }
  
  private final List tables = new ArrayList();
  private final Map names = new HashMap();
  private final List records = new ArrayList();
  private final List updates = new ArrayList();
  private final List statements = new ArrayList();
  private final Definitions.Removes removes;
  private static final String fileName = "rdbms.schema.xml";
  private static String filePath;
  /**
   * Read once at class load. The property is trimmed and compared case-insensitively, so " TRUE "
   * turns tracing on; anything other than true leaves it off.
   */
  private static boolean tracing = RdbmsSysprop.get("schema.definition.tracing", "false").trim().toLowerCase().equals("true");
  /**
   * The second argument true enables auto-flush, so each println from log or the trace writer is
   * flushed immediately.
   */
  private static PrintWriter log = new PrintWriter(ContentSystem.out, true);
  
  /**
   * Runs after the static fields above are initialized, and must set filePath before any
   * constructor or error message uses it.
   */
  static
  {
    String location = ContentSystem.getPropertyFilesLocation();
    filePath = FileUtilities.concatPaths(location, "rdbms.schema.xml");
  }
  
  /**
   * Supplies run-time facts — whether the database is private and the current date — that the
   * parsed definition objects can query through getDynamicSource. Either method may throw.
   */
  public static abstract interface DynamicSource
  {
    public abstract boolean isPrivateDatabase()
      throws Exception;
    
    public abstract Date getNow()
      throws Exception;
  }
}
