/*
 * Builds the list of column values for record elements in JDOM table definitions. getRecordType
 * derives a nested class name from the table name and an optional record type, then instantiates
 * that class reflectively. The class's getValues turns each child "value" element into a
 * Definitions.Record.Value. GenericRecord takes the values as given. DirectoryRecord also rejects
 * duplicate columns, requires certain columns and fills in defaults for missing optional columns;
 * DirectoryFolderRecord does the same but defaults ITEMTYPE to FOLDER instead of requiring it.
 * Errors name the element path and the definition file.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.data.error.DataDatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.Namespace;

public class RecordTypes
{
	/// Record Types ///////////////////////////////////////////////////////////
	
	public static abstract class AbstractRecord
	{
		/**
		 * Subclasses need a public no-argument constructor, because getRecordType creates them
		 * with newInstance.
		 */
		public abstract List getValues(Element e, Definitions.Record r)  throws Exception;
	}
	
	public static class GenericRecord extends AbstractRecord
	{
		public List getValues(Element e, Definitions.Record r) throws Exception
		{
			List vv = new ArrayList();
			
			Namespace ns = e.getNamespace();
			// Only direct children named "value" in the record element's own namespace are read.
			Iterator vEls = e.getChildren("value", ns).iterator();
			while (vEls.hasNext()) {
				Element vEl = (Element) vEls.next();
				vv.add(new Definitions.Record.Value(r, vEl));
			}
			
			return vv;
		}
	}
	
	public static class DirectoryRecord extends AbstractRecord
	{
		/**
		 * Passes in the static column sets so that a subclass can substitute its own, as
		 * DirectoryFolderRecord does.
		 */
		public List getValues(Element rEl, Definitions.Record r) throws Exception
		{ return getValues(rEl, r, requiredColumns, optionalValues); }
		
		// Returns the values in the given record element.
		protected List getValues(Element rEl, Definitions.Record r, Set requiredColumns, Map optionalValues) throws Exception
		{
			List vv = new ArrayList();
			
			Set columns = new HashSet();
			String itemName = null;
			String folderId = null;
			
			// Get all of the explicit values.
			Namespace ns = rEl.getNamespace();
			Iterator vEls = rEl.getChildren("value", ns).iterator();
			while (vEls.hasNext()) {
				Element vEl = (Element) vEls.next();
				Definitions.Record.Value v = new Definitions.Record.Value(r, vEl, defaultTypes);
				vv.add(v);
				// ITEMNAME and DIRECTORYID texts are kept because defaults copy them. Set.add
				// returning false marks a column that was given twice, which is rejected.
				String column = v.getColumn().getName();
				if (column.equals("ITEMNAME")) {
					itemName = v.getText();
				}
				else if (column.equals("DIRECTORYID")) {
					folderId = v.getText();
				}
				// Check for duplicate columns.
				if (!columns.add(column)) throw
						new DataDatabaseException(
								"Duplicate record value for element '"
									+ path(vEl) + "' in file \"" + file() + "\"");
			}
			// Bail if we're in an update statement.
			if (r instanceof Definitions.Update) return vv;
			// Verify the explicit values.
			Iterator cI = requiredColumns.iterator();
			// Reached only for records that are not updates. Updates keep exactly the values they
			// list, with no required check and no defaults.
			while (cI.hasNext()) {
				String column = (String)cI.next();
				if (!columns.contains(column)) throw
						new DataDatabaseException(
								"Required record value for column \""
									+ column + "\" of element "
									+ path(rEl) + "' in file \""
									+ file() + "\"");
			}
			// Add the optional values.
			Iterator oI = optionalValues.keySet().iterator();
			while (oI.hasNext()) {
				String column = (String) oI.next();
				// An explicit value always wins. For example, DIRECTORYID "42" with no UUID adds a
				// UUID value of "42" with type "UUID". The other default texts, such as "now" or
				// "1", are passed on unchanged.
				if (!columns.contains(column)) {
					String text = (String)optionalValues.get(column);
					if (text.equals("ITEMNAME")) {
						text = itemName;
					}
					else if (text.equals("DIRECTORYID")) {
						text = folderId;
					}
					// A column with no entry in defaultTypes gets a null type.
					String type = (String)defaultTypes.get(column);
					vv.add(new Definitions.Record.Value(r, column, text, type));
				}
			}
			return vv;
		}
		
		protected final static Set requiredColumns = new HashSet();
		static {
			requiredColumns.add("DIRECTORYID");
			requiredColumns.add("FOLDERID");
			requiredColumns.add("ITEMTYPE");
			requiredColumns.add("ITEMNAME");
		}
		protected final static Map optionalValues = new HashMap();
		static {
			optionalValues.put("UUID", "DIRECTORYID");
			optionalValues.put("CANONICALNAME", "ITEMNAME");
			optionalValues.put("ITEMMETAID", "NULL");
			optionalValues.put("CREATEDDATE", "now");
			optionalValues.put("MODIFIEDDATE", "now");
			optionalValues.put("REVISION", "1");
			optionalValues.put("VERSION", "1");
			optionalValues.put("ATTRIBUTES", "0");
			optionalValues.put("ITEMSIZE", "-1");
			optionalValues.put("DATASIZE", "0");
		}
		private final static Map defaultTypes = new HashMap();
		static {
			defaultTypes.put("DIRECTORYID", "SystemId");
			defaultTypes.put("UUID", "UUID");
			defaultTypes.put("FOLDERID", "SystemId");
			defaultTypes.put("ITEMTYPE", "DirectoryType");
			defaultTypes.put("CANONICALNAME", "CanonicalName");
			defaultTypes.put("ITEMMETAID", "SystemId");
		}
	}
	
	public static class DirectoryFolderRecord extends DirectoryRecord
	{
		public List getValues(Element rEl, Definitions.Record r) throws Exception
		{ return super.getValues(rEl, r, requiredFolderColumns, optionalFolderValues); }
		
		/**
		 * Copies the base set, so removing ITEMTYPE leaves DirectoryRecord's own requirements
		 * intact.
		 */
		protected final static Set requiredFolderColumns = new HashSet(requiredColumns);
		static {
			requiredFolderColumns.remove("ITEMTYPE");
		}
		protected final static Map optionalFolderValues = new HashMap(optionalValues);
		static {
			// Folders get the literal ITEMTYPE "FOLDER", with the DirectoryType type from
			// defaultTypes.
			optionalFolderValues.put("ITEMTYPE", "FOLDER");
		}
	}
	
	/// Utility Methods ////////////////////////////////////////////////////////
	
	public static AbstractRecord getRecordType(String tableName, String recordType)
		throws Exception
	{
		String className = RecordTypes.class.getName();
		className += '$';
		// For example, "PCSDIRECTORY" with record type "Folder" gives D, then "irectory", then
		// "Folder" and "Record", so RecordTypes$DirectoryFolderRecord. A null record type gives
		// DirectoryRecord, and a name of three characters or fewer throws.
		className += Character.toUpperCase(tableName.charAt("PCS".length()));
		className += tableName.substring("PCS".length() + 1).toLowerCase();
		if (recordType != null) {
			className += recordType;
		}
		className += "Record";
		// An unknown derived name throws ClassNotFoundException.
		return (AbstractRecord) Class.forName(className).newInstance();
	}
	
	private static String path(Element el) { return Definition.getPath(el); }
	private static String file() { return Definition.getFilePath(); }
}
