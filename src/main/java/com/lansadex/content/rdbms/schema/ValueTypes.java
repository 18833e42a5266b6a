/*
 * Turns string values from schema definitions into typed Java values for the database layer.
 * getValueType maps a type name to a nested AbstractValue subclass by reflection and attaches the
 * Definition, which the date, schema-version and private-database types read later. Each subclass
 * supplies evaluate, which parses the text. By default prepare and encode build on evaluate,
 * giving the bound value and a literal text form, with "NULL" for null. Constant-backed types read
 * public static fields of other classes, loaded once on first use and kept in the static Class
 * fields.
 */
package com.lansadex.content.rdbms.schema;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ValueTypes {

	/**
	 * Cache for the class holding the system id constants, filled on first use; SystemIdValue and
	 * UuidValue share it.
	 */
	static Class systemIdsClass;
	
	/**
	 * Each of these caches one constants class for its value type, filled through loadClass on
	 * first use.
	 */
	static Class directoryItemTypesClass;
	static Class contentPropertyTypesClass;
	static Class schemaVersionClass;
	static Class versioningStatesClass;

	public static AbstractValue getValueType(Definition definition, String type) 
		throws Exception {

        //convert all-uppercase type names (e.g. SHORT_TEXT) to the mixed case class name form (ShortText) for lookup
        if (type.toUpperCase().equals(type)) {
            // Worked example: "SHORT_TEXT" becomes "Short_text", then the underscore at index 5 is
            // dropped and the next letter raised, giving "ShortText"; only the first underscore is
            // handled this way.
            type = (type.charAt(0) + type.substring(1).toLowerCase());
            int i = type.indexOf('_');
            if (i != -1) {
                type = type.substring(0,i) 
                       + Character.toUpperCase(type.charAt(i+1)) 
                       + type.substring(i+2);
            }
        }

		// Builds the binary name of a nested class, e.g. "ShortText" gives
		// ValueTypes$ShortTextValue; an unknown name makes Class.forName throw
		// ClassNotFoundException.
		String typeClass = ValueTypes.class.getName() + "$";
		typeClass += type;
		typeClass += "Value";

		// newInstance needs a static nested class with a public no-argument constructor;
		// definition is set only after construction, so subclasses cannot use it in a constructor.
		AbstractValue value = (AbstractValue)Class.forName(typeClass).newInstance();
		value.definition = definition;

		return value;
	}

	public static abstract class AbstractValue {

		public abstract Object evaluate(final String value)
			throws Exception;

		public Object prepare(final String value)
			throws Exception {

			return evaluate(value);
		}

		public String encode(final String value)
			throws Exception {

			Object encodedValue = evaluate(value);

			// A null result from evaluate becomes the SQL literal NULL; otherwise the value's
			// toString is the literal.
			return encodedValue == null ? "NULL" : encodedValue.toString(); 
		}
		
		/**
		 * Collapses null, empty and whitespace-only input to null, so the numeric and constant
		 * types treat blank text as a missing value.
		 */
		protected String trim(String string) {

			if (string == null) {
				return null;
			} else {
				string = string.trim();

				return string.length() == 0 ? null : string;
			}
		}

		/**
		 * Reads the public static field named by the trimmed value, e.g. "FOO" returns
		 * constantsClass.FOO; get(null) works because the field is static, and an unknown name
		 * throws NoSuchFieldException.
		 */
		protected Object evaluate(final Class constantsClass, final String value) 
			throws Exception {

				String trimmedValue = trim(value);

				return trimmedValue == null 
					? null 
					: constantsClass.getField(trimmedValue).get(null);
		}
		
		
		public Definition definition = null;
	}
	
	public static class SqlValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			// Passes the text through untouched, without trimming.
			return value;
		}
	}
	
	public static class SmallIntegerValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			String trimmedValue = trim(value);

			// Non-numeric text or a number outside the short range throws NumberFormatException.
			return trimmedValue == null ? null : new Short(trimmedValue);
		}
	}
	
	public static class IntegerValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			String trimmedValue = trim(value);

			return trimmedValue == null ? null : new Integer(trimmedValue);
		}
	}
	
	public static class DoubleValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			String trimmedValue = trim(value);

			if (trimmedValue == null) {
				return null;
			} else {
				Double doubleValue = new Double(trimmedValue);

				return new Double(Fields.normalizeDouble(doubleValue.doubleValue()));
			}
		}
	}
	
	public static class DateValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			Date dateValue = null;

			String trimmedValue = trim(value);

			if (trimmedValue == null) {

				dateValue = null;

			} else if ("now".equals(trimmedValue)) {

				// The keyword "now" takes the current time from the definition's dynamic source,
				// so definition must already be set, as getValueType does.
				dateValue = definition.getDynamicSource().getNow();

			} else {

				// Any other text is parsed in the US English short date style, month/day/year; a
				// ParseException propagates to the caller.
				DateFormat dateFormat = 
					DateFormat.getDateInstance(DateFormat.SHORT, new Locale("en", "us"));

				dateValue = dateFormat.parse(trimmedValue);
			}

			return Fields.normalizeDate(dateValue);
		}
	
		public Object prepare(final String value)
			throws Exception {

			// prepare and encode both go through evaluate, so the "now" keyword and blank handling
			// apply to them too.
			return Fields.prepareDate((Date)evaluate(value));
		}

		public String encode(final String value)
			throws Exception {

			return Fields.encodeDate((Date)evaluate(value));
		}
	}
	
	public static class ShortTextValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			return Fields.normalizeShortText(value);
		}
	
		public Object prepare(final String value)
			throws Exception {

			return Fields.prepareShortText(value);
		}

		public String encode(final String value)
			throws Exception {

			return Fields.encodeShortText(value);
		}
	}
	
	public static class LongTextValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			return Fields.normalizeLongText(value);
		}
	
		public Object prepare(final String value)
			throws Exception {

			return Fields.prepareShortText(value);
		}

		public String encode(final String value)
			throws Exception {

			return Fields.encodeShortText(value);
		}

	}

	public static class NameValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			return Fields.normalizeName(value);
		}
	
		public Object prepare(final String value)
			throws Exception {

			return Fields.prepareName(value);
		}

		public String encode(final String value)
			throws Exception {

			return Fields.encodeName(value);
		}
	}

	public static class BooleanValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			Object booleanValue = null;

			String trimmedValue = trim(value);

			if (trimmedValue == null) {

				booleanValue = null;

			} else if ("true".equals(trimmedValue) || "false".equals(trimmedValue)) {

				booleanValue = new Boolean(trimmedValue);

			} else {

				throw new Exception();
			}

			return booleanValue;
		}

		public Object prepare(final String value)
			throws Exception {

			Object booleanValue = null;

			Object evaluatedValue = evaluate(value);

			if (evaluatedValue == null) {

				booleanValue = null;

			} else {

				// The bound value is a Short built from Fields.encodeBoolean, not a Boolean.
				booleanValue = new Short(Fields.encodeBoolean(((Boolean)evaluatedValue).booleanValue()));
			}

			return booleanValue;
		}

		public String encode(final String value)
			throws Exception {

			// Uses prepare rather than evaluate, so the literal is the encoded number, not the
			// word true or false.
			Object preparedValue = prepare(value);

			return preparedValue == null ? "NULL" : preparedValue.toString(); 
		}
	}
	
	public static class CanonicalNameValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			return Fields.normalizeCanonical(value);
		}
	
		public Object prepare(final String value)
			throws Exception {

			return Fields.prepareCanonical(value);
		}

		public String encode(final String value)
			throws Exception {

			return Fields.encodeCanonical(value);
		}
	}

	public static class SystemIdValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

				// Null and the untrimmed literal "NULL" both yield null; any other text names a
				// constant in RdbmsApi.SystemIds.
				return 
					value == null || value.equals("NULL") ? null 
					: evaluate(
						systemIdsClass == null
						? (systemIdsClass = ValueTypes.loadClass("com.lansadex.content.rdbms.RdbmsApi$SystemIds"))
						: systemIdsClass,
						value);
		}
	}
	
	public static class UuidValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			// Looks up the constant named by the value plus "_UUID", e.g. "X" reads
			// SystemIds.X_UUID, which must hold a String for the cast to succeed.
			return Fields.normalizeName(
				(String) evaluate(
						systemIdsClass == null
						? (systemIdsClass = ValueTypes.loadClass("com.lansadex.content.rdbms.RdbmsApi$SystemIds"))
						: systemIdsClass,
						value + "_UUID"));
		}
	
		public Object prepare(final String value)
			throws Exception {

			return Fields.encodeName((String)evaluate(value));
		}

		public String encode(final String value)
			throws Exception {

			return Fields.encodeName((String)evaluate(value));
		}
	}


	public static class DirectoryTypeValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			return evaluate(
				directoryItemTypesClass == null
				? (directoryItemTypesClass = ValueTypes.loadClass("com.lansadex.content.rdbms.DbDirectoryItem$Types"))
				: directoryItemTypesClass,
				value);
		}
	}

	public static class PropertyTypeValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			return evaluate(
				contentPropertyTypesClass == null
				? (contentPropertyTypesClass = ValueTypes.loadClass("com.lansadex.content.rdbms.DbContentProperty$Types"))
				: contentPropertyTypesClass,
				value);
		}
	}

	
	public static class SchemaVersionValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			Object version = null;

			// "LATEST" is matched exactly, without trimming, and yields the definition's own
			// version as an Integer; other text names a constant in RdbmsSchemaStatus.Version.
			if ("LATEST".equals(value)) {
			
				version = new Integer(definition.getVersion());
				
			} else {
			
				version = evaluate(
					schemaVersionClass == null
						? (schemaVersionClass = ValueTypes.loadClass("com.lansadex.content.rdbms.RdbmsSchemaStatus$Version"))
						: schemaVersionClass,
					value);
			}
			
			return version;
		}
	}

	
	public static class VersioningStateValue extends AbstractValue {

		public Object evaluate(final String value)
			throws Exception {

			return evaluate(
				versioningStatesClass == null
					? (versioningStatesClass = ValueTypes.loadClass("com.lansadex.content.rdbms.DbVersioning$States"))
					: versioningStatesClass,
				value);
		}
	}


	public static class PrivateDatabaseValue extends BooleanValue {

		public Object evaluate(final String value)
			throws Exception {

			// Ignores the input text; prepare and encode are inherited from BooleanValue, so the
			// flag still becomes its encoded Short form.
			return new Boolean(definition.getDynamicSource().isPrivateDatabase());
		}
	}

	/**
	 * Rethrows a missing class as NoClassDefFoundError carrying the same message.
	 */
	static Class loadClass(String className) {
		Class klass = null;
		
		try {
			klass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		
		return klass; 
	}
}
