/*
 * Builds an in-memory model of a database schema definition from JDOM elements: a root carrying
 * the schema version, tables with columns, a primary key and indexes, seed records, updates,
 * removal entries and SQL statements. Each constructor reads its attributes through the static
 * Definition helpers and links itself to its parent and to the shared Root. It then checks
 * version, active and archived rules against its parent, throwing DataDatabaseException with the
 * element path and file when a rule is broken. Children are built inside the parent's constructor
 * after the parent's own attributes are settled, so they inherit final values. Each node can
 * rebuild an Element of its resolved values through trace().
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.util.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

public class Definitions
{
	/**
	 * Both helpers delegate to Definition and only feed error messages with the element's path and
	 * the file being parsed.
	 */
	private static String path(Element element) { return Definition.getPath(element); }
	private static String file() { return Definition.getFilePath(); }

	private static void log(Object object)
	{
		Definition.log(object);
	}

	/**
	 * Lazily cached Fields class, resolved by the first Table.Column built; column type names are
	 * looked up as public static int fields of it.
	 */
	static Class fieldsClass = null;
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
	 * checked handler.
	 */
	static Class classForName(String className)
	{
		try { return Class.forName(className); } catch (ClassNotFoundException x) { throw new NoClassDefFoundError(x.getMessage()); }
	}

	// Root Element //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class Root extends DefinitionElement
	{
		private final Definition definition;

		/**
		 * Passing a null parent makes DefinitionElement point root at this object, so the version
		 * check there compares the schema version with itself and cannot fail. A schema version of
		 * 0, which is what an absent attribute gives, is then rejected by checkVersionExists.
		 */
		public Root(Definition definition, Element element) throws Exception
		{
			super(null, element);
			this.definition = definition;
			checkVersionExists(element);
		}

		public Element trace() { return super.trace(new Element("schema")); }

		public final Definition getDefinition() { return definition; }
	}

	// DefinitionElement /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class DefinitionElement
	{
		DefinitionElement(DefinitionElement parent) throws Exception { this(parent, null); }
		/**
		 * Any element must not declare a version above the schema's; for example schema version 30
		 * with an element version of 31 throws. A null element, used for values built in code,
		 * keeps version 0 and skips the check.
		 */
		DefinitionElement(DefinitionElement parent, Element element) throws Exception
		{
			// Only Root may pass a null parent; for any other class this cast throws
			// ClassCastException.
			root = parent == null ? (Root)this : parent.getRoot();
			this.parent = parent;
			if (element != null) 
			{
				version = Definition.getInteger(element, "version", version); // defaults to 0
				if (version > root.version)
					throw new DataDatabaseException("The version value of " + version + " for element '" + path(element) + "' is greater " +
						"than the schema version of " + root.version + " in file \"" + file() + "\"");
			}
		}

		public final DefinitionElement getParent() { return parent; }
		public final Root getRoot() { return root; }
		public Definition getDefinition() { return root.getDefinition(); }

		/**
		 * A version of 0 means unset.
		 */
		public boolean hasVersion() { return version != 0; }
		public int getVersion() { return version; }

		public abstract Element trace();
		/**
		 * Subclasses call this with their own tag and add their attributes after the version.
		 */
		protected Element trace(Element element)
		{
			element.setAttribute("version", String.valueOf(getVersion()));
			return element;
		}

		protected void checkVersionExists(Element element) throws Exception
			{ if (!hasVersion()) throwRequired(element, "version"); }
		protected void throwRequired(Element element, String attribute) throws Exception
		{
			throw new DataDatabaseException("Required attribute '" + attribute + "' " + 
				"is missing from element '" + path(element) + "' in file \"" + file() + "\"");
		}

		private final Root root;
		private final DefinitionElement parent;
		/**
		 * Set from the element in the constructor; TableElement and Record may later replace a 0
		 * with an inherited version.
		 */
		protected int version = 0;
	}

	// TableElement //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class TableElement extends DefinitionElement
	{
		TableElement(DefinitionElement parent) throws Exception { this(parent, null); }
		/**
		 * Settles a table, column, index or index column in three steps: inherit from the parent
		 * TableElement, override with the element's attributes, then validate against the parent.
		 * A Table inherits nothing and starts from the field defaults. The field initialisers
		 * below run after super returns, so archivedVersion starts at the version just read.
		 */
		TableElement(DefinitionElement parent, Element element) throws Exception
		{
			super(parent, element);

			TableElement pte = null;
			// Any non-Table subclass needs a TableElement parent; the cast fails otherwise.
			if (this instanceof Table)
				table = (Table)this;
			else
			{
				pte = (TableElement)parent;
				table = pte.getTable();
				// Example: a column without a version under a table of version 3 gets 3, and its
				// archivedVersion becomes max(3, the table's 28) = 28, or 40 if the column
				// declares version 40.
				if (version == 0) version = pte.getVersion();
				active = pte.isActive();
				archived = pte.isArchived();
				archivedVersion = Math.max(version, pte.getArchivedVersion());
			}

			if (element != null)
			{	
				name = Definition.getString(element, "name", name);
				active = Definition.getBoolean(element, "active", active);
				archived = Definition.getBoolean(element, "archived", archived); // table default is true; other default is parent value
				archivedVersion = Definition.getInteger(element, "archivedVersion", archivedVersion);
				recreate = Definition.getBoolean(element, "recreate", recreate);
				recreateArchive = Definition.getBoolean(element, "recreateArchive", recreateArchive);
			}

			// Zeroing it keeps the later archivedVersion checks from firing on elements that are
			// not archived; an explicit archivedVersion attribute is still rejected further down.
			if (!archived) archivedVersion = 0;

			// Versions may only grow going down the tree: a table at 5 rejects a column at 4.
			if (this != table && version < pte.getVersion())
				throw new DataDatabaseException(
					"The version of " + version + " is less than its parent version of " + pte.getVersion() +
					" for element '" + path(element) + "' in file \"" + file() + "\"");

			// An element can only be active if its parent is, and a table must be active; any
			// inactive element must therefore be archived, which the next checks enforce.
			if (active && this != table && !pte.isActive()) 
				throw new DataDatabaseException(
					"The active attribute is set to true for element '" + path(element) + "' with a parent active " +
					"attribute of false in file \"" + file() + "\"");
			if (!active && this == table)
				throw new DataDatabaseException("The active value of false is not allowed for element '" + path(element) + "' in file \"" + file() + "\"");
			if (!active && !archived) 
				throw new DataDatabaseException(
					"The active and archived values are both false for element '" + path(element) + "' in file \"" + file() + "\"");
			// Example: version 10 with archivedVersion 8 throws; an archived element's
			// archivedVersion must be at or above both its own version and its parent's
			// archivedVersion.
			if (archived && archivedVersion < version)
				throw new DataDatabaseException(
					"The archivedVersion of " + archivedVersion + " is less than the version of " + version + 
					" for element '" + path(element) + "' in file \"" + file() + "\"");
			if (archived && this != table && !pte.isArchived()) 
				throw new DataDatabaseException(
					"The archived attribute is set to true for element '" + path(element) + "' with a parent archived " + 
					"attribute of false in file \"" + file() + "\"");
			if (archived && this != table && archivedVersion < pte.getArchivedVersion())
				throw new DataDatabaseException(
					"The archivedVersion of " + archivedVersion + " is less than its parent " +
					"archivedVersion of " + pte.getArchivedVersion() + " for element '" + path(element) + 
					"' in file \"" + file() + "\"");
			// Re-reads the raw attribute because archivedVersion was zeroed above; any non-zero
			// explicit value contradicts archived being false.
			if (!archived && element != null && Definition.getInteger(element, "archivedVersion", 0) != 0)
				throw new DataDatabaseException(
					"The archivedVersion attribute was set to " + Definition.getInteger(element, "archivedVersion") + " for " +
					"element '" + path(element) + "' with an archived attribute " +
					"of false in file \"" + file() + "\"");
			if (!archived && recreateArchive)
				throw new DataDatabaseException(
						"The recreateArchive attribute was set to true for element '" + path(element) + "' with an archived attribute of false " + 
						"in file \"" + file() + "\"");
		}

		public final Table getTable() { return table; }

		public String getName() { return name; }

		public boolean isActive() { return active; }
		public boolean isArchived() { return archived; }
		/**
		 * Also 0 whenever archived is false, since the constructor forces it.
		 */
		public boolean hasArchivedVersion() { return archivedVersion != 0; }
		public int getArchivedVersion() { return archivedVersion; }
		public boolean isRecreate() { return recreate; }
		public boolean isRecreateArchive() { return recreateArchive; }

		/**
		 * Tables, columns, indexes and primary keys all call this, so name is required for each of
		 * them.
		 */
		protected void checkName(Element element) throws Exception
			{ if (name == null) throwRequired(element, "name"); }

		/**
		 * String.valueOf writes a null name as the text null instead of failing.
		 */
		protected Element trace(Element element)
		{
			super.trace(element);
			element.setAttribute("name", String.valueOf(getName()));
			element.setAttribute("active", String.valueOf(isActive()));
			element.setAttribute("archived", String.valueOf(isArchived()));
			element.setAttribute("archivedVersion", String.valueOf(getArchivedVersion()));
			element.setAttribute("recreate", String.valueOf(isRecreate()));
			element.setAttribute("recreateArchive", String.valueOf(isRecreateArchive()));
			return element;
		}

		private final Table table;
		protected String name = null;
		/**
		 * These are the table defaults; non-table elements replace them with their parent's values
		 * before reading attributes.
		 */
		protected boolean active = true, archived = true;
		/**
		 * Runs after DefinitionElement's constructor, so this captures the version read from the
		 * element rather than 0.
		 */
		protected int archivedVersion = version;
		protected boolean recreate = false, recreateArchive = false;
	}

	// AbstractValue /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class AbstractValue extends DefinitionElement
	{
		AbstractValue(DefinitionElement parent) throws Exception { this(parent, null); }
		/**
		 * Column is not set here; each subclass assigns column and text before calling evaluate.
		 * The version check only applies when an element is given.
		 */
		AbstractValue(DefinitionElement parent, Element element) throws Exception { super(parent, element); }

		/**
		 * Depends on column being set; Record.Value overrides this because it needs the table
		 * before column is known.
		 */
		public Table getTable() { return column.getTable(); }
		public Table.Column getColumn() { return column; }
		public String getText() { return text; }
		public Object evaluate() { return evaluated; }
		public Object prepare() { return prepared; }
		public String encode() { return encoded; }

		/**
		 * Resolves the named value type, then converts the same text three ways: an evaluated
		 * object, a prepared object and an encoded string. An unknown type class and any
		 * conversion failure each become a DataDatabaseException naming the element and file.
		 */
		protected void evaluate(Element element, String type) throws Exception
		{
			ValueTypes.AbstractValue valueType = null;
			try { valueType = getValueType(type); } catch (ClassNotFoundException x)
				{ throw new DataDatabaseException("Undefined value type class for type \"" + type + "\" of element '" + path(element) + "' in file \"" + file() + "\""); }
			try
			{
				evaluated = valueType.evaluate(text);
				prepared = valueType.prepare(text);
				encoded = valueType.encode(text);
			} catch (Exception x)
				{ throw new DataDatabaseException("Invalid value of \"" + text + "\" for type \"" + type + "\" of element '" + path(element) + "' in file \"" + file() + "\""); }
		}

		/**
		 * Stores the type name for trace, then resolves it through ValueTypes for this definition;
		 * ClassNotFoundException is left for the callers to report.
		 */
		protected ValueTypes.AbstractValue getValueType(String type) throws Exception
			{ this.type = type; return ValueTypes.getValueType(getDefinition(), type); }

		/**
		 * Writes the raw text next to its three converted forms; unset values appear as the text
		 * null.
		 */
		public Element trace()
		{
			Element element = super.trace(new Element("value"));
			element.setAttribute("column", getColumn().getName());
			element.setAttribute("type", String.valueOf(type));
			element.setAttribute("text", String.valueOf(getText()));
			element.setAttribute("evaluated", String.valueOf(evaluate()));
			element.setAttribute("prepared", String.valueOf(prepare()));
			element.setAttribute("encoded", String.valueOf(encode()));
			return element;
		}
		
		protected Table.Column column = null;
		protected String type = null;
		protected String text = null;
		protected Object evaluated = null;
		protected Object prepared = null;
		protected String encoded = null;
	}

	// AbstractColumn ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class AbstractColumn extends TableElement
	{
		AbstractColumn(TableElement parent, Element element) throws Exception
		{
			super(parent, element);
			checkName(element);
		}

		public Element trace() { return super.trace(new Element("column")); }
	}

	// AbstractIndex /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class AbstractIndex extends TableElement
	{
		AbstractIndex(Table table, Element element) throws Exception { super(table, element); }

		public boolean isUnique() { return unique; }
		public List getColumns() { return columns; }

		protected Element trace(Element element)
		{
			super.trace(element);
			element.setAttribute("unique", String.valueOf(isUnique()));
			Trace.trace(element, getColumns());
			return element;
		}

		protected boolean unique = false;
		protected List columns = new ArrayList();
	}

	public static abstract class IndexColumn extends AbstractColumn
	{
		/**
		 * An index or primary key column must name an existing table column, and like any
		 * TableElement it inherits version and flags from its index.
		 */
		IndexColumn(AbstractIndex parent, Element element) throws Exception
		{ 
			super(parent, element); 
			if (tableColumn == null) 
				throw new DataDatabaseException(
					"Invalid column name of \"" + name + "\" for attribute 'name' of element '" + path(element) + "' in file \"" + file() + "\". " + 
					"A table column with the same name was not found.");
		}

		public Table.Column getTableColumn() { return tableColumn; }

		/**
		 * Initialised after AbstractColumn's constructor has read and checked name, so the lookup
		 * uses the declared name; it finds something only if the table's columns were registered
		 * before this index was built.
		 */
		protected Table.Column tableColumn = getTable().getColumn(name);
	}

	// ExecutableElement /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class ExecutableElement extends DefinitionElement
	{
		/**
		 * Requires a non-null element. create defaults to false and update to true, and Record and
		 * Update re-read create with their own defaults. The optional message child is trimmed, or
		 * null when absent.
		 */
		ExecutableElement(DefinitionElement parent, Element element) throws Exception
		{
			super(parent, element);

			create = Definition.getBoolean(element, "create", false);
			update = Definition.getBoolean(element, "update", true);
			Element me = element.getChild("message", element.getNamespace());
			message = me == null ? null : me.getTextTrim();
		}

		public boolean onCreate() { return create; }
		public boolean onUpdate() { return update; }
		public String getMessage() { return message; }

		protected Element trace(Element element)
		{
			super.trace(element);
			element.setAttribute("create", String.valueOf(onCreate()));
			element.setAttribute("update", String.valueOf(onUpdate()));
			element.addContent(new Element("message").addContent(String.valueOf(getMessage())));
			return element;
		}

		protected boolean create, update;
		protected String message;
	}

	// Statement /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class Statement extends ExecutableElement
	{
		/**
		 * The body child is required and must be non-empty after trimming, so an absent body and a
		 * blank one give the same error.
		 */
		Statement(DefinitionElement parent, Element element) throws Exception
		{
			super(parent, element);

			Element be = element.getChild("body", element.getNamespace());
			body = be == null ? null : be.getTextTrim();
			if (body == null || body.length() == 0)
				throw new DataDatabaseException(
					"Missing body of element '" + path(element) + "' in file \"" + file() + "\"");
		}

		public String getBody() { return body; }

		public Element trace()
		{
			Element element = super.trace(new Element("statement"));
			element.addContent(new Element("body").addContent(getBody()));
			return element;
		}

		private final String body;
	}

	// Table /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class Table extends TableElement
	{
		/**
		 * Runs after TableElement has validated the table's flags, requires a name and a non-zero
		 * version, then builds columns, the optional primary key and the indexes in that order.
		 */
		Table(Root parent, Element element) throws Exception
		{
			super(parent, element);

			checkName(element);
			checkVersionExists(element);

			Namespace namespace = element.getNamespace();

			if (isArchived() && archivedVersion < 28) // archived tables get an archivedVersion of at least 28
				archivedVersion = version > 28 ? version : 28;

			// Columns are built after the archivedVersion raise so they inherit it; for example an
			// archived table of version 5 gets 28, and a column declaring archivedVersion 20 is
			// then rejected against its parent's 28.
			for (Iterator i = element.getChildren("column", namespace).iterator(); i.hasNext(); )
			{
				Column column = new Column(this, (Element)i.next());
				columns.add(column);
				// Registering here before the primary key and indexes are parsed lets their
				// columns find table columns by name; a duplicate name replaces the earlier map
				// entry while both stay in columns.
				columnNames.put(column.getName(), column);
			}

			// An absent primaryKey child leaves the key null, and trace writes a placeholder
			// element for that case.
			Element pke = element.getChild("primaryKey", namespace);
			if (pke == null) primaryKey = null;
			else primaryKey = new PrimaryKey(this, pke);

			for (Iterator indexIt = element.getChildren("index", namespace).iterator(); indexIt.hasNext(); )
				indexes.add(new Index(this, (Element)indexIt.next()));
		}

		public PrimaryKey getPrimaryKey() { return primaryKey; }
		public List getIndexes() { return indexes; }
		public List getColumns() { return columns; }

		/**
		 * Returns null for an unknown name; IndexColumn and Record.Value turn that null into an
		 * error.
		 */
		public Column getColumn(String name) { return (Column)columnNames.get(name); }

		public Element trace()
		{
			Element element = super.trace(new Element("table"));
			Trace.trace(element, getColumns());
			if (getPrimaryKey() == null) element.addContent(new Element("primaryKey").addContent("null"));
			else element.addContent(getPrimaryKey().trace());
			Trace.trace(element, getIndexes());
			return element;
		}

		private final PrimaryKey primaryKey;
		private final List indexes = new ArrayList(), columns = new ArrayList();
		private final Map columnNames = new HashMap();

		// Column ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static class Column extends AbstractColumn
		{
			/**
			 * Defaults are length 255, national and variable true, nulls false and no initializer.
			 * The type attribute must name a public static int field of Fields, whose value
			 * becomes the column type.
			 */
			Column(Table table, Element element) throws Exception
			{
				super(table, element);

				Namespace namespace = element.getNamespace();

				length = Definition.getInteger(element, "length", 255);
				national = Definition.getBoolean(element, "national", true);
				variable = Definition.getBoolean(element, "variable", true);
				initializer = Definition.getString(element, "initializer", null);
				nulls = Definition.getBoolean(element, "nulls", false);
				String typeString = Definition.getString(element, "type");
				// Any failure resolving the name, such as an unknown field name, becomes a single
				// error about the type value.
				try { type = (fieldsClass == null ? fieldsClass = classForName("com.lansadex.content.rdbms.schema.Fields") : fieldsClass).getField(typeString).getInt(null); }
				catch (Exception x)
					{ throw new DataDatabaseException("Invalid field type value of \"" + typeString + "\" for attribute " +
						"'type' of element '" + path(element) + "' in file \"" + file() + "\""); }

				alteredVersion = Definition.getInteger(element, "alteredVersion", alteredVersion);
				// When archived, alteredArchivedVersion defaults to alteredVersion; otherwise it
				// is forced to 0.
				if (isArchived()) alteredArchivedVersion = Definition.getInteger(element, "alteredArchivedVersion", alteredVersion);
				else alteredArchivedVersion = 0;

				// A default value is built only when the default attribute exists, and
				// DefaultValue reads it again from the same element.
				String defaultString = Definition.getString(element, "default", null);
				if (defaultString == null) defaultValue = null;
				else defaultValue = new DefaultValue(this, element);

				for (Iterator i = element.getChildren("statement", namespace).iterator(); i.hasNext(); )
				{
					Element se = (Element)i.next();
					Statement statement = new Statement(this, se);
					// Column statements may only run on update, so create must stay false.
					if (statement.onCreate()) throw new DataDatabaseException("The create value of " + statement.onCreate() + " is not valid for column statements: " + path(element) + "' in file \"" + file() + "\"");
					statements.add(statement);
				}

				// Example: a column of version 3 rejects alteredVersion 3 and accepts 4, while 0
				// means never altered.
				if (alteredVersion != 0 && alteredVersion <= getVersion())
					throw new DataDatabaseException(
						"The alteredVersion of " + alteredVersion + " is less than or equal to this column's " +
						"version of " + getVersion() + " for element '" + path(element) + "' in file \"" + file() + "\"");
				// Because alteredArchivedVersion defaults to alteredVersion, an archived column
				// with archivedVersion 28 and alteredVersion 4 needs an explicit
				// alteredArchivedVersion above 28, since the default of 4 fails here.
				if (isArchived() && alteredArchivedVersion != 0 && alteredArchivedVersion <= getArchivedVersion())
					throw new DataDatabaseException(
						"The alteredArchivedVersion of " + alteredArchivedVersion + " is less than or equal to " +
						"this column's archivedVersion of " + getArchivedVersion() + " for element '" + path(element) + 
						"' in file \"" + file() + "\"");
				// Re-reads the raw attribute because the field was forced to 0 when the column is
				// not archived.
				if (!isArchived() && Definition.getInteger(element, "alteredArchivedVersion", 0) != 0)
					throw new DataDatabaseException(
						"The alteredArchivedVersion attribute was set to " + Definition.getInteger(element, "alteredArchivedVersion") + " for " +
						"element '" + path(element) + "' with an archived attribute " +
						"of false in file \"" + file() + "\"");
			}

			public int getType() { return type; }
			public int getLength() { return length; }
			public boolean isNational() { return national; }
			public boolean isVariable() { return variable; }
			public String getInitializer() { return initializer; }
			public boolean allowsNulls() { return nulls; }
			public DefaultValue getDefaultValue() { return defaultValue; }

			public boolean hasAlteredVersion() { return alteredVersion != 0; }
			public int getAlteredVersion() { return alteredVersion; }
			public boolean hasAlteredArchivedVersion() { return alteredArchivedVersion != 0; }
			public int getAlteredArchivedVersion() { return alteredArchivedVersion; }

			public List getStatements() { return statements; }

			public Element trace()
			{
				Element element = super.trace();
				element.setAttribute("type", Fields.getFieldString(getType()));
				element.setAttribute("length", String.valueOf(getLength()));
				element.setAttribute("national", String.valueOf(isNational()));
				element.setAttribute("variable", String.valueOf(isVariable()));
				element.setAttribute("initializer", String.valueOf(getInitializer()));
				element.setAttribute("nulls", String.valueOf(allowsNulls()));
				element.setAttribute("alteredVersion", String.valueOf(getAlteredVersion()));
				element.setAttribute("alteredArchivedVersion", String.valueOf(getAlteredArchivedVersion()));
				if (getDefaultValue() == null) element.addContent(new Element("value").addContent("null"));
				else element.addContent(getDefaultValue().trace());
				Trace.trace(element, getStatements());
				return element;
			}

			private final int type;
			private final int length;
			private final boolean national;
			private final boolean variable;
			private final String initializer;
			private final boolean nulls;
			private final DefaultValue defaultValue;
			/**
			 * alteredVersion's initialiser runs before the constructor body reads the attribute,
			 * so its 0 serves as the default.
			 */
			private int alteredVersion = 0, alteredArchivedVersion;
			private List statements = new ArrayList();

			// Column.DefaultValue ////////////////////////////////////////////////////////////////////////////////////////////////////////

			public static class DefaultValue extends AbstractValue
			{
				/**
				 * Built with no element on the DefinitionElement side, so it keeps version 0 and
				 * skips the version check. The text comes from the column's default attribute, and
				 * the value type from defaultType, falling back to the column's own field type
				 * name.
				 */
				DefaultValue(Column column, Element element) throws Exception
				{
					super(column);
					this.column = column;
					text = Definition.getString(element, "default");
					String fieldType = Fields.getFieldString(column.getType());
					String defaultType = Definition.getString(element, "defaultType", fieldType);
					evaluate(element, defaultType);
				}
			}
		}
	}	

	// Index /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class Index extends AbstractIndex
	{
		/**
		 * unique defaults to false, and each column child must name a column of the table.
		 */
		Index(Table table, Element element) throws Exception
		{
			super(table, element);
			checkName(element);
			unique = Definition.getBoolean(element, "unique", false);
			Namespace namespace = element.getNamespace();
			for (Iterator i = element.getChildren("column", namespace).iterator(); i.hasNext(); )
				columns.add(new Column(this, (Element)i.next()));
		}

		public Element trace() { return super.trace(new Element("index")); }

		// Index.Column //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static class Column extends IndexColumn
		{
			Column(Index index, Element element) throws Exception { super(index, element); }
			public Index getIndex() { return (Index)getParent(); }
		}
	}

	// PrimaryKey ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class PrimaryKey extends AbstractIndex
	{
		/**
		 * unique is forced to true, so any unique attribute on the element is ignored.
		 */
		PrimaryKey(Table table, Element element) throws Exception
		{
			super(table, element);
			checkName(element);
			unique = true;
			Namespace namespace = element.getNamespace();
			for (Iterator i = element.getChildren("column", namespace).iterator(); i.hasNext(); )
				columns.add(new Column(this, (Element)i.next()));
		}

		public Element trace() { return super.trace(new Element("primaryKey")); }

		// PrimaryKey.Column /////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static class Column extends IndexColumn
		{
			Column(PrimaryKey primaryKey, Element element) throws Exception { super(primaryKey, element); }
			public PrimaryKey getPrimaryKey() { return (PrimaryKey)getParent(); }
		}
	}

	// Record ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class Record extends ExecutableElement
	{
		/**
		 * Seed record for a table found by name through the Definition; without a version of its
		 * own it takes the table's. A record type chosen by table and type name then builds the
		 * values. create defaults to true here, unlike ExecutableElement.
		 */
		Record(Root root, Element element) throws Exception
		{
			super(root, element);

			create = Definition.getBoolean(element, "create", true);
			String name = Definition.getString(element, "table");
			table = getDefinition().getTable(name);
			if (table == null)
				throw new DataDatabaseException(
					"Invalid table name of \"" + name + "\" for attribute 'table' of element '" + path(element) + "' in file \"" + file() + "\". " + 
					"A table with the same name was not found.");
			if (version == 0) version = table.getVersion();

			String tableName = table.getName();
			String typeName = Definition.getString(element, "type", null);
			RecordTypes.AbstractRecord recordType;
			try { recordType = RecordTypes.getRecordType(tableName, typeName); }
			catch (ClassNotFoundException x)
			{
				// A missing type class is only an error when a type was named; with no name the
				// generic record type is used.
				if (typeName != null) throw new DataDatabaseException("Undefined type class of \"" + typeName + "\" for attribute 'type' of element '" + path(element) + "' in file \"" + file() + "\"");
				recordType = new RecordTypes.GenericRecord();
			}
			// The record type receives this record after table is set, which Record.Value relies
			// on through getTable.
			values = recordType.getValues(element, this);
		}
	
		public Table getTable() { return table; }
		public List getValues() { return values; }

		public Element trace() { return trace(new Element("record")); }
		public Element trace(Element element)
		{
			super.trace(element);
			element.setAttribute("table", getTable().getName());
			Trace.trace(element, getValues());
			return element;
		}

		private final Table table;
		private List values;

		// Record.Value ////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static class Value extends AbstractValue
		{
			Value(Record record, Element element) throws Exception { this(record, element, null); }
			/**
			 * The text is the untrimmed element text. The type is chosen in this order: the
			 * element's type attribute, then the column's entry in types when a map is given, then
			 * the column's field type name.
			 */
			Value(Record record, Element element, Map types) throws Exception
			{
				super(record, element);

				String name = Definition.getString(element, "column");
				column = getTable().getColumn(name);
				if (column == null)
				{
					throw new DataDatabaseException(
						"Invalid column name of \"" + name + "\" for attribute 'column' of element '" + path(element) + "' in file \"" + file() + "\". " + 
						"A table column with the same name was not found.");
				}
				text = element.getText();
				String defaultType = null;
				if (types != null) defaultType = (String)types.get(column.getName());
				if (defaultType == null) defaultType = Fields.getFieldString(column.getType());
				String typeString = Definition.getString(element, "type", defaultType);
				evaluate(element, typeString);
			}

			/**
			 * Builds a value from plain strings with no element, so its version stays 0, and a
			 * null typeString means the column's field type. It repeats AbstractValue.evaluate's
			 * conversion with messages naming the column and table instead of an element path.
			 */
			Value(Record record, String name, String value, String typeString) throws Exception
			{
				super(record);

				column = getTable().getColumn(name);
				if (column == null)
				{
					throw new DataDatabaseException(
						"Invalid column name of \"" + name + "\" of a record for table \"" + getTable().getName() + "\" in file \"" + file() + "\"");
				}
				text = value;
				if (typeString == null) typeString = Fields.getFieldString(column.getType());
				ValueTypes.AbstractValue valueType = null;
				try { valueType = getValueType(typeString); } catch (ClassNotFoundException x)
					{ throw new DataDatabaseException("Undefined value type class for the type value of \"" + typeString + "\" for column \"" + name + "\" of a record for table \"" + getTable().getName() + "\" in file \"" + file() + "\""); }
				try
				{
					evaluated = valueType.evaluate(text);
					prepared = valueType.prepare(text);
					encoded = valueType.encode(text);
				} catch (Exception x)
					{ throw new DataDatabaseException("Invalid value of \"" + text + "\" for its field type value of \"" + typeString + "\" for column \"" + name + "\" of a record for table \"" + getTable().getName() + "\" in file \"" + file() + "\""); }
			}

			public Record getRecord() { return (Record)getParent(); }
			/**
			 * Resolves through the parent record instead of column, so the constructors can look
			 * up the column before column is set.
			 */
			public Table getTable() { return getRecord().getTable(); }
		}	
	}
	
	// Update ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class Update extends Record
	{
		/**
		 * Record's constructor runs first and builds the values with create defaulting to true;
		 * create is then re-read with default false, so an update without the attribute runs only
		 * on update. The where child is optional and trimmed.
		 */
		Update(Root root, Element element) throws Exception
		{
			super(root, element);

			create = Definition.getBoolean(element, "create", false);
			Element we = element.getChild("where", element.getNamespace());
			where = we == null ? null : we.getTextTrim();
		}

		public String getWhere() { return where; }

		public Element trace()
		{
			Element element = super.trace(new Element("update"));
			element.addContent(new Element("where").addContent(String.valueOf(getWhere())));
			return element;
		}

		private final String where;
	}
	
	// Removes //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class Removes extends DefinitionElement
	{
		/**
		 * Inside this class Table, Index, Column and TableElement resolve to the nested removal
		 * classes, not the schema classes of the same names. A null element leaves all three lists
		 * empty.
		 */
		Removes(Root root, Element element) throws Exception
		{
			super(root, element);

			if (element == null) return;

			Namespace namespace = element.getNamespace();

			for (Iterator ti = element.getChildren("table", namespace).iterator(); ti.hasNext(); )
			{
				Table table = new Table(this, (Element)ti.next());
				tables.add(table);
			}
			for (Iterator ii = element.getChildren("index", namespace).iterator(); ii.hasNext(); )
			{
				Index index = new Index(this, (Element)ii.next());
				indexes.add(index);
			}
			for (Iterator ci = element.getChildren("column", namespace).iterator(); ci.hasNext(); )
			{
				Column column = new Column(this, (Element)ci.next());
				columns.add(column);
			}
		}

		public List getTables() { return tables; }
		public List getIndexes() { return indexes; }
		public List getColumns() { return columns; }

		public Element trace()
		{
			Element element = super.trace(new Element("remove"));
			Trace.trace(element, getTables());
			Trace.trace(element, getIndexes());
			Trace.trace(element, getColumns());
			return element;
		}

		private final List tables = new ArrayList(), indexes = new ArrayList(), columns = new ArrayList();

		// Removes.RemoveElement ////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static abstract class RemoveElement extends ExecutableElement
		{
			/**
			 * guarded defaults to true; name is read with no default.
			 */
			RemoveElement(Removes removes, Element element) throws Exception
			{
				super(removes, element);
				guarded = Definition.getBoolean(element, "guarded", true);
				name = Definition.getString(element, "name");
			}

			public String getName() { return name; }
			public boolean isGuarded() { return guarded; }

			protected Element trace(Element element)
			{
				super.trace(element);
				element.setAttribute("name", getName());
				element.setAttribute("guarded", String.valueOf(isGuarded()));
				return element;
			}

			protected String name;
			protected boolean guarded;
		}

		// Removes.TableElement /////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static abstract class TableElement extends RemoveElement
		{
			/**
			 * Index and column removals also carry their table's name, while table removals extend
			 * RemoveElement directly and carry only a name.
			 */
			TableElement(Removes removes, Element element) throws Exception
			{
				super(removes, element);
				table = Definition.getString(element, "table");
			}

			public String getTable() { return table; }

			protected Element trace(Element element)
			{
				super.trace(element);
				element.setAttribute("table", getTable());
				return element;
			}

			protected String table;
		}

		// Removes.Table ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static class Table extends RemoveElement
		{
			Table(Removes removes, Element element) throws Exception { super(removes, element); }

			public Element trace() { return super.trace(new Element("table")); }
		}

		// Removes.Index ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static class Index extends TableElement
		{
			Index(Removes removes, Element element) throws Exception { super(removes, element); }

			public Element trace() { return super.trace(new Element("index")); }
		}

		// Removes.Column ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

		public static class Column extends TableElement
		{
			Column(Removes removes, Element element) throws Exception { super(removes, element); }

			public Element trace() { return super.trace(new Element("column")); }
		}
	}
}
