/*
 * Defines the property types. Each type has a string id, the form CSProperty stores, and a
 * matching shared CSPropertyType instance with a display name and an ordinal. Ordinals run from 1
 * to 11 in declaration order. readResolve uses the ordinal to swap a deserialized copy for the
 * shared instance, so each deserialized constant resolves back to its shared instance.
 */
package com.lansadex.content.service.api;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CSPropertyType implements Serializable
{
	public final static String TEXT_LINE = "type.text.short";

	public final static CSPropertyType _SHORT_TEXT = new CSPropertyType("ShortText", TEXT_LINE );
	
	public final static String TEXT_BLOCK = "type.text.long";

	public final static CSPropertyType _LONG_TEXT = new CSPropertyType("LongText", TEXT_BLOCK );

	public final static String INTEGER = "type.integer";
	
	public final static CSPropertyType _INTEGER = new CSPropertyType("Integer", INTEGER );

	public final static String REAL = "type.real";
	
	public final static CSPropertyType _REAL = new CSPropertyType("Real", REAL );

	public final static String BOOLEAN = "type.boolean";

	public final static CSPropertyType _BOOLEAN = new CSPropertyType("Boolean", BOOLEAN );

	public final static String DATE = "type.date";

	public final static CSPropertyType _DATE = new CSPropertyType("Date", DATE );

	public final static String ITEM_REF = "type.reference";

	public final static CSPropertyType _ITEM_REFERENCE = new CSPropertyType("ItemReference", ITEM_REF );
	
	public final static String COLLECTION = "type.collection";

	public final static CSPropertyType _ITEM_LIST = new CSPropertyType("ItemList", COLLECTION );

	public final static String FILE = "type.file";

	public final static CSPropertyType _FILE = new CSPropertyType("File", FILE );

	public final static String IMAGE = "type.image";

	public final static CSPropertyType _IMAGE = new CSPropertyType("Image", IMAGE );

	public final static String SELECTION_LIST = "type.selectionlist";

	public final static CSPropertyType _SELECTION_LIST = new CSPropertyType("SelectionList", SELECTION_LIST );
	
	/**
	 * The name and type string are transient, so a deserialized instance carries only _ordinal
	 * until readResolve replaces it.
	 */
	private transient String _name;
	private transient String _propTypeStr;
	/**
	 * Shared counter, increased only by the private constructor when the constants are built; it has
	 * no initializer, since one would run only after the constants above.
	 */
	private static int _nextOrdinal;
	private int _ordinal;
	
	
	public String toString() {
		return _name;
	}
	public String getPropertyTypeString() { return _propTypeStr; }
	public int getOrdinal() { return _ordinal; }

	 /**
	  * Leaves the ordinal at 0 and the type string null. If such an instance is deserialized,
	  * readResolve returns _SHORT_TEXT.
	  */
	 public CSPropertyType() {_name = "";}

	 private CSPropertyType(String name,String propTypeStr) {
		 _name=name;
		 _propTypeStr=propTypeStr;
		 // The pre-increment starts numbering at 1, so _SHORT_TEXT gets 1 and _SELECTION_LIST gets
		 // 11.
		 _ordinal = ++_nextOrdinal;
	 }
	
	 
	 /**
	  * Entries must stay in the same order as the constants are declared, because readResolve
	  * indexes this array by ordinal minus one. For example, _DATE is built sixth, has ordinal 6,
	  * and sits at index 5.
	  */
	 private static final CSPropertyType[] _values = {
		 _SHORT_TEXT, 
		 _LONG_TEXT,
		 _INTEGER,
		 _REAL,
		 _BOOLEAN,
		 _DATE,
		 _ITEM_REFERENCE,
		 _ITEM_LIST,
		 _FILE,
		 _IMAGE,
		 _SELECTION_LIST
	 }; 
	
	 /**
	  * Read-only view; add, remove and set throw UnsupportedOperationException.
	  */
	 public static final List VALUES = Collections.unmodifiableList(Arrays.asList(_values));

	 	
		private static final long serialVersionUID = 64616131567L;
		/**
		 * A streamed ordinal above 11 has no array slot and throws ArrayIndexOutOfBoundsException.
		 */
		public Object readResolve() throws ObjectStreamException {
			// ordinals start at 1, the array at 0
			return _ordinal > 0 ? _values[_ordinal - 1] : _values[0];
		}
}
