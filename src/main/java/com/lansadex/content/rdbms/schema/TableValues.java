/*
 * Migrates item property data from the per-type item tables into PCSVALUES and its archived twin
 * PCSVALUESA, and removes stale archived value rows. update runs the inherited table update first.
 * For schemas below version 75 it then reads property definitions from PCSPROPERTIES or
 * PCSPROPERTIESA, groups them into types sorted by id and version with properties sorted by
 * position, and copies each type's column values row by row. getColumns and the read loop walk the
 * same sorted property list and skip the same properties, so the selected columns and the result
 * indexes stay aligned. All rows of a type are held in memory before any insert begins.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.connection.RdbmsConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TableValues extends Table {

	private static final Log log = LogFactory.getLog(TableValues.class);

	/**
	 * Shared formatter for type 3 values; dates are stored as text in the JVM's default locale, in
	 * LONG date and LONG time style.
	 */
	private static final DateFormat dateFormat
		= DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

	/**
	 * The superclass update runs before any values are copied. The current values are filled
	 * before the archived ones, and each pass reads its own property table.
	 */
	void update(RdbmsConnection schemaConnection) throws Exception {

		super.update(schemaConnection);

		if (schema.currentVersion < 75) {
			println("    Populating PCSVALUES...");
			populateValues(false);
			println("    Populating PCSVALUESA...");
			populateValues(true);
		}

	}

	/**
	 * Skipped for schemas older than 75, where update fills PCSVALUESA afresh from rows joined to
	 * PCSDIRECTORYA. Otherwise it deletes each archived value row that has no PCSDIRECTORYA entry
	 * with the same item id, item version and meta version. The passed statement is not used; a
	 * new one is made on the schema connection.
	 */
	public void updateToVersion101(Statement statement) throws Exception {

		if (schema.currentVersion < 75) {
			return;
		}

		println("    Removing duplicate archived value records...");
		String dbOldTable = "PCSDIRECTORYA";
		String dbSql = "DELETE FROM PCSVALUES"
				+ "A"
				+ " WHERE NOT EXISTS"
				+ " (SELECT * FROM "
				+ dbOldTable
				+ " WHERE DIRECTORYID = ITEMID"
				+ " AND VERSION = ITEMVERSION AND ITEMMETAVERSION = PROPERTYVERSION)";

		Statement s = schema.schemaConnection.createStatement();
		int count = s.executeUpdate(dbSql);
		s.close();

		// The removed count is printed only when debug logging is on.
		if (log.isDebugEnabled()) {
			println("      " + count + " removed");
		}

	}

	private void populateValues(boolean archived) throws Exception {

		List types = selectTypes(archived);
		Iterator typeIterator = types.iterator();
		while (typeIterator.hasNext()) {
			Type type = (Type) typeIterator.next();
			populateValues(type);
		}

	}

	/**
	 * Copies one type's item table into the value table. A positive version marks an archived
	 * type, because selectTypes gives current types version 0. For type id 12 at version 3, the
	 * source is PCSITEM12A and the rows go to PCSVALUESA.
	 */
	private void populateValues(Type type) throws Exception {

		boolean archived = type.version > 0;
		String suffix = archived ? "A" : "";

		String table = new StringBuffer()
			.append(Tables.itemNamePrefix).append(type.id).append(suffix)
			.toString();

		String version = archived
			? new StringBuffer().append(" version ").append(type.version).toString()
			: "";

		println(new StringBuffer()
			.append("      Populating values from ").append(table).append(version).append("...")
			.toString());

		// A type with no properties writes nothing, though its progress line is still printed.
		if (type.filtered.size() == 0) {
			return;
		}

		String columns = getColumns(table, type);

		PreparedStatement s;
		// Archived rows are joined to PCSDIRECTORYA so that only item versions whose
		// ITEMMETAVERSION equals this type version are read. The result carries DIRECTORYID and
		// VERSION ahead of the property columns.
		if (archived) {
			s = schema.schemaConnection.prepareStatement(new StringBuffer()
				.append("SELECT PCSDIRECTORYA.DIRECTORYID, PCSDIRECTORYA.VERSION").append(columns).append(" ")
				.append("FROM ").append("PCSDIRECTORYA, ").append(table).append(" ")
				.append("WHERE ").append("PCSDIRECTORYA.DIRECTORYID = ").append(table).append(".DIRECTORYID ")
				.append("AND PCSDIRECTORYA.VERSION = ").append(table).append(".VERSION ")
				.append("AND PCSDIRECTORYA.ITEMMETAVERSION = ?")
				.toString());
			s.setInt(1, type.version);
		} else {
			s = schema.schemaConnection.prepareStatement(new StringBuffer()
				.append("SELECT DIRECTORYID").append(columns).append(" ")
				.append("FROM ").append(table)
				.toString());
		}

		List itemValues = new ArrayList();
		ResultSet rs = s.executeQuery();
		while (rs.next()) {

			// Columns start at 1 with the item id, then the version when archived, then one column
			// for each property that has a column name and a listed type.
			int rsIndex = 1;

			ItemValue itemValue = new ItemValue();
			itemValue.itemId = rs.getInt(rsIndex++);
			itemValue.itemVersion = archived ? rs.getInt(rsIndex++) : 0;

			Iterator propertyIterator = type.filtered.iterator();
			while (propertyIterator.hasNext()) {

				Property property = (Property) propertyIterator.next();

				// Every property gets a value object, even one without a column, so propertyValues
				// stays parallel to type.filtered for the insert loop.
				PropertyValue value = new PropertyValue();

				if (property.column != null) {

					boolean retrieved = true;
					// Each case reads exactly one column, and unlisted types read none, matching
					// getColumns, which selects nothing for them. Type 9 becomes "true" only for a
					// stored 1, so 0 or 2 give "false".
					switch (property.type) {
						case 2:
							value.shortText = String.valueOf(rs.getInt(rsIndex++));
							break;
						case 9:
							value.shortText = String.valueOf(rs.getInt(rsIndex++) == 1);
							break;
						case 3:
							Date date = rs.getDate(rsIndex++);
							if (date != null) {
								value.shortText = dateFormat.format(date);
							}
							break;
						case 10:
							value.shortText = String.valueOf(rs.getDouble(rsIndex++));
							break;
						case 0:
							value.shortText = rs.getString(rsIndex++);
							break;
						case 1:
							value.longText = rs.getString(rsIndex++);
							break;
						case 4:
						case 5:
							value.referenceId = rs.getInt(rsIndex++);
							break;
						default:
							retrieved = false;
							break;
					};

					// getInt and getDouble return 0 for SQL NULL, so without this reset a NULL
					// integer would be stored as "0". Any NULL column clears all three fields back
					// to their empty defaults.
					if (retrieved && rs.wasNull()) {
						value.referenceId = -1;
						value.shortText = null;
						value.longText = null;
					}

				}

				itemValue.propertyValues.add(value);

			}

			itemValues.add(itemValue);

		}
		rs.close();
		s.close();

		// Archived inserts have eight parameters, adding ITEMVERSION, PROPERTYVERSION and
		// REFERENCEID. Current inserts have six and never write a reference id.
		PreparedStatement ps = schema.schemaConnection.prepareStatement(new StringBuffer()
			.append("INSERT INTO PCSVALUES").append(suffix).append("(")
			.append("ITEMID, ")
			.append(archived ? "ITEMVERSION, " : "")
			.append("ITEMPOSITION, ")
			.append("PROPERTYID, ")
			.append(archived ? "PROPERTYVERSION, " : "")
			.append("PROPERTYTYPE, ")
			.append(archived ? "REFERENCEID, " : "")
			.append("SHORTVALUE, ")
			.append("LONGVALUE")
			.append(") VALUES (")
			.append("?, ")
			.append(archived ? "?, " : "")
			.append("?, ")
			.append("?, ")
			.append(archived ? "?, " : "")
			.append("?, ")
			.append(archived ? "?, " : "")
			.append("?, ")
			.append("?")
			.append(")")
			.toString());

		// One row is inserted per item per property, including properties with no column, whose
		// text fields stay null.
		Iterator itemIterator = itemValues.iterator();
		while (itemIterator.hasNext()) {

			ItemValue itemValue = (ItemValue) itemIterator.next();
			Iterator valueIterator = itemValue.propertyValues.iterator();

			Iterator propertyIterator = type.filtered.iterator();
			while (propertyIterator.hasNext()) {

				Property property = (Property) propertyIterator.next();
				// valueIterator advances in step with propertyIterator, because both lists follow
				// the same filtered order.
				PropertyValue value = (PropertyValue) valueIterator.next();

				int psIndex = 1;

				ps.setInt(psIndex++, itemValue.itemId);

				if (archived) {
					//- ASSERTION: the item version number when archiving
					//- must be retrieved from the directory.
					ps.setInt(psIndex++, itemValue.itemVersion);
				}

				ps.setInt(psIndex++, property.position);
				ps.setInt(psIndex++, property.id);

				if (archived) {
					ps.setInt(psIndex++, type.version);
				}

				ps.setInt(psIndex++, property.type);

				if (archived) {
					// The -1 default marks no reference and is written as SQL NULL.
					if (value.referenceId == -1) {
						ps.setNull(psIndex++, Types.INTEGER);
					} else {
						ps.setInt(psIndex++, value.referenceId);
					}
				}

				ps.setString(psIndex++, value.shortText);
				ps.setString(psIndex++, value.longText);

				ps.executeUpdate();

			}

		}
		ps.close();

	}

	/**
	 * Builds the column list that follows the id columns, each entry prefixed with the table name.
	 * For table PCSITEM12 and column NAME it yields ", PCSITEM12.NAME". Types 4 and 5 select the
	 * column name with FILEID appended. Properties with no column or with another type add
	 * nothing, so the result can be empty.
	 */
	private static String getColumns(String table, Type type) throws Exception {

		StringBuffer buffer = new StringBuffer(256);

		String prefix = new StringBuffer()
			.append(", ").append(table).append(".")
			.toString();

		Iterator propertyIterator = type.filtered.iterator();
		while (propertyIterator.hasNext()) {

			Property property = (Property) propertyIterator.next();

			if (property.column == null) {
				continue;
			}

			switch (property.type) {
				case 9:
				case 3:
				case 10:
				case 1:
				case 2:
				case 0:
					buffer.append(prefix);
					buffer.append(property.column);
					break;
				case 4:
				case 5:
					buffer.append(prefix);
					buffer.append(property.column);
					buffer.append("FILEID");
					break;
			};

		}

		return buffer.toString();

	}

	/**
	 * Reads every property row and groups the rows by type id and version, using version 0 for
	 * current types. Column names are trimmed and blank ones set to null, so a whitespace-only
	 * name counts as no column. Properties are keyed by id, so a repeated id within one type keeps
	 * only the last row read.
	 */
	private List selectTypes(boolean archived) throws Exception {

		Map types = new HashMap();

		String suffix = archived ? "A" : "";

		Statement s = schema.schemaConnection.createStatement();
		ResultSet rs = s.executeQuery(new StringBuffer()
			.append("SELECT ")
			.append("TYPEID").append(", ")
			.append(archived ? "TYPEVERSION" + ", " : "")
			.append("PROPERTYID").append(", ")
			.append("PROPERTYTYPE").append(", ")
			.append("PROPERTYPOSITION").append(", ")
			.append("COLUMNNAME").append(" ")
			.append("FROM ").append("PCSPROPERTIES").append(suffix)
			.toString());

		while (rs.next()) {

			int index = 1;

			int id = rs.getInt(index++);
			int version = archived ? rs.getInt(index++) : 0;

			TypeKey key = new TypeKey(id, version);
			Type type = (Type) types.get(key);
			if (type == null) {
				type = new Type(id, version);
				types.put(key, type);
			}

			Property property = new Property();
			property.id = rs.getInt(index++);
			property.type = rs.getInt(index++);
			property.position = rs.getInt(index++);
			property.column = rs.getString(index++);
			if (property.column != null) {
				property.column = property.column.trim();
				if (property.column.length() == 0) {
					property.column = null;
				}
			}

			type.properties.put(new Integer(property.id), property);

		}
		rs.close();
		s.close();

		return filterTypes(types);

	}

	/**
	 * Gives each type its property list sorted by position, and returns the types sorted by id,
	 * then version.
	 */
	private static List filterTypes(Map types) throws Exception {

		List filtered = new ArrayList(types.values());

		Iterator typeIterator = filtered.iterator();
		while (typeIterator.hasNext()) {
			Type type = (Type) typeIterator.next();
			type.filtered = filterProperties(type.properties);
		}

		Collections.sort(filtered);

		return filtered;

	}

	private static List filterProperties(Map properties) throws Exception {

		List filtered = new ArrayList(properties.values());

		Collections.sort(filtered);

		return filtered;

	}

	private static final class ItemValue {

		int itemId;
		int itemVersion;

		List propertyValues = new ArrayList();

	}

	private static final class PropertyValue {

		/**
		 * -1 means no reference; the null texts are what an absent or NULL column leaves.
		 */
		int referenceId = -1;
		String shortText = null;
		String longText = null;

	}

	/**
	 * Equality is by identity, and ordering is by position alone.
	 */
	private static final class Property implements Comparable {

		int id;
		int type;
		int position;
		String column;

		public boolean equals(Object o) {
			return o == this;
		}

		public int compareTo(Object o) {
			Property property = (Property) o;
			return position - property.position;
		}

	}

	private static final class Type extends TypeKey implements Comparable {

		Map properties = new HashMap();
		List filtered;

		Type(int id, int version) {
			super(id, version);
		}

		/**
		 * Orders by id, then by version within one id; for example (5,2) comes before (5,3), which
		 * comes before (6,0).
		 */
		public int compareTo(Object o) {
			Type type = (Type) o;
			return type.id == id ? version - type.version
						 : id - type.id;
		}

	}

	private static class TypeKey {

		int id;
		int version;

		TypeKey(int id, int version) {
			this.id = id;
			this.version = version;
		}

		public boolean equals(Object o) {
			TypeKey key = (TypeKey) o;
			return key.id == id && key.version == version;
		}

		/**
		 * The hash adds the class hash, the id shifted left by 8, and the version; for id 3 and
		 * version 2 that is the class hash plus 770. Only plain TypeKey instances are used as map
		 * keys in selectTypes.
		 */
		public int hashCode() {
			return getClass().hashCode() + (id << 8) + version;
		}

	}

}
