/*
 * Converts Java values to and from the forms stored in relational tables. The prepare methods give
 * values for bound statement parameters, and the encode methods give SQL literal text. The decode
 * methods read a ResultSet column, and the normalize methods apply the same cleanup on both sides.
 * The logical field codes index three parallel arrays that map each code to a name, a code in
 * Types and a java.sql.Types code. Empty strings are stored as a single space and read back as
 * empty, and dates keep whole seconds only. The Unicode choice is held per thread: the first
 * useUnicode call on a thread asks the vendor of the current RdbmsContext content and caches the
 * answer until setUnicode replaces it.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.Names;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.util.crypto.CryptoUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/** Contains static methods for defining database tables. **/
public class Fields
{
	// database unicode strategy
	
	private static final ThreadLocal unicode = new ThreadLocal();
	
	/** Sets whether this content repository will store data in Unicode or not. **/
	public static void setUnicode(boolean use)
	{
		// The value is held in a ThreadLocal, so it only affects literals encoded on the calling
		// thread.
		unicode.set(use ? Boolean.TRUE : Boolean.FALSE);
	}

	/** Returns whether this content repository will store data in Unicode or not. **/
	public static boolean useUnicode()
	{
		Object use = unicode.get();
		// Null means this thread has not decided yet, so the vendor is asked once and the answer
		// is cached. A DataException is wrapped in an unchecked exception because this method
		// declares no checked exceptions.
		if (use == null) {
			boolean u;
			try {
				u = RdbmsContext.content().getVendor().supportsUnicode();
			} catch (DataException e) {
				throw new ContentRuntimeException(e);
			}
			setUnicode(u);
			return u;
		}
		// Identity comparison holds because setUnicode only ever stores the Boolean.TRUE or
		// Boolean.FALSE constants.
		return (use == Boolean.TRUE);
	}
	
	public static String unicodePrefix()
	{
		// The N prefix marks an SQL national-character literal, for example N'abc' instead of
		// 'abc'.
		return (useUnicode() ? "N" : "");
	}
	
	///// Field types /////
	
	public final static class Types {
		// Built-in types.
		public final static int SMALLINT		= 0;
		/**
		 * The codes run consecutively from 0 (SMALLINT) to 11 (TIMESTAMP), so length is 12.
		 */
		public final static int INTEGER			= SMALLINT + 1;
		public final static int REAL			= INTEGER + 1;
		public final static int FLOAT			= REAL + 1;
		public final static int DOUBLE			= FLOAT + 1;
		public final static int NUMERIC			= DOUBLE + 1;
		public final static int DECIMAL			= NUMERIC + 1;
		public final static int CHAR			= DECIMAL + 1;
		public final static int VARCHAR			= CHAR + 1;
		public final static int LONGVARCHAR		= VARCHAR + 1;
		public final static int LONGVARBINARY	= LONGVARCHAR + 1;
		public final static int TIMESTAMP		= LONGVARBINARY + 1;
		// Number of types.
		public final static int length			= TIMESTAMP + 1;
		// Type limits.
		public final static int MAX_CHAR_LENGTH		= 254;
		public final static int MAX_VARCHAR_LENGTH	= 255;
	}
	
	public final static class Limits {
		// Logical limits:
		public final static int MAX_NAME_LENGTH			= Types.MAX_VARCHAR_LENGTH;
		public final static int MAX_SHORT_TEXT_LENGTH	= Types.MAX_VARCHAR_LENGTH;
	}

	///// Values /////
	
	/// Logical fields ////////////////////////////////////////////////////////

	public final static int SMALL_INTEGER	= 0;
	/**
	 * The codes run from 0 to 8, so length is 9. Each code is a position in fieldStrings,
	 * typeCodes and jdbcCodes, so a new field needs an entry at the same position in all three
	 * arrays.
	 */
	public final static int INTEGER			= SMALL_INTEGER + 1;
	public final static int NAME			= INTEGER + 1;
	public final static int SHORT_TEXT		= NAME + 1;
	public final static int LONG_TEXT		= SHORT_TEXT + 1;
	public final static int BINARY			= LONG_TEXT + 1;
	public final static int DATE			= BINARY + 1;
	public final static int BOOLEAN			= DATE + 1;
	public final static int DOUBLE			= BOOLEAN + 1;
	// Number of logical fields:
	public final static int length			= DOUBLE + 1;
	
	private static final String[] fieldStrings = {	"SMALL_INTEGER",
													"INTEGER",
													"NAME",
													"SHORT_TEXT",
													"LONG_TEXT",
													"BINARY",
													"DATE",
													"BOOLEAN",
													"DOUBLE" };
	
	/**
	 * BOOLEAN is stored as SMALLINT, which matches the 0 or 1 short that prepareBoolean produces.
	 * NAME and SHORT_TEXT share VARCHAR.
	 */
	private static final int[] typeCodes = {			Types.SMALLINT,
														Types.INTEGER,
														Types.VARCHAR,
														Types.VARCHAR,
														Types.LONGVARCHAR,
														Types.LONGVARBINARY,
														Types.TIMESTAMP,
														Types.SMALLINT,
														Types.DOUBLE };
	
	private static final int[] jdbcCodes = {
			java.sql.Types.SMALLINT,
			java.sql.Types.INTEGER,
			java.sql.Types.VARCHAR,
			java.sql.Types.VARCHAR,
			java.sql.Types.LONGVARCHAR,
			java.sql.Types.LONGVARBINARY,
			java.sql.Types.TIMESTAMP,
			java.sql.Types.SMALLINT,
			java.sql.Types.DOUBLE
	};

	/// Field Methods //////////////////////////////////////////////////////////
	
	public static String prepareName(String s)					{ return Fields.prepareString(normalizeName(s)); }
	/**
	 * Trims the name, then quotes it. For example, " O'Hara " becomes 'O''Hara' (with an N in
	 * front when Unicode is used).
	 */
	public static String encodeName(String s)					{ return Fields.encodeString(normalizeName(s)); }
	public static String decodeName(ResultSet rs, int i) throws SQLException	{ return Fields.decodeString(rs, i); }
	public static String normalizeName(String s)				{ return (s == null) ? null :s.trim(); }

	public static String prepareCanonical(String s)					{ return Fields.prepareString(normalizeCanonical(s)); }
	public static String encodeCanonical(String s)					{ return Fields.encodeString(normalizeCanonical(s)); }
	public static String decodeCanonical(ResultSet rs, int i) throws SQLException	{ return Fields.decodeString(rs, i); }
	/**
	 * The trimmed text goes through Names.translate. decodeCanonical does not translate again; it
	 * only applies string normalization to the stored value.
	 */
	public static String normalizeCanonical(String s)				{ return (s == null) ? null : Names.translate(s.trim()); }

	/**
	 * Null and empty passwords skip encryption, so they are stored as they are.
	 */
	public static String preparePassword(String s)					{ return Fields.prepareString(Fields.encryptPassword(normalizePassword(s))); }
	public static String encodePassword(String s)					{ return Fields.encodeString(Fields.encryptPassword(normalizePassword(s))); }
	public static String decodePassword(ResultSet rs, int i) throws SQLException	{ return Fields.decryptPassword(Fields.decodeString(rs, i)); }
	public static String normalizePassword(String s)				{ return (s == null) ? null : s.trim(); }

	private static String encryptPassword(String s)					{ return ((s == null || s.length() == 0) ? s : CryptoUtil.encrypt(s)); }
	private static String decryptPassword(String s) throws SQLException	{
																if (s == null || s.length() == 0) {
																	return s;
																}
																// Any failure during decryption becomes an
																// SQLException with a fixed message, so callers
																// handle it like any other column read error.
																try {
																	return CryptoUtil.decrypt(s);
																} catch (Throwable t) {
																	throw new SQLException("Invalid encrypted password string");
																}
															}

	public static String prepareShortText(String s)				{ return Fields.prepareString(normalizeShortText(s)); }
	public static String encodeShortText(String s)				{ return Fields.encodeString(normalizeShortText(s)); }
	public static String decodeShortText(ResultSet rs, int i) throws SQLException	{ return Fields.decodeString(rs, i); }
	public static String normalizeShortText(String s)			{ return Fields.normalizeString(s); }

	/**
	 * Maps null to "" and does no trimming, unlike the short-text path.
	 */
	public static String normalizeLongText(String s)			{ return (s == null ? "" : s); }

	/**
	 * Maps "" to " " and leaves null as null. normalizeString maps the single space back to "" on
	 * read.
	 */
	private static String prepareString(String s)				{ return ((s != null) && (s.length() == 0) ? " " : s); }
	
	private static String encodeString(String s)
	{
		// Null becomes the unquoted keyword NULL, an empty string becomes the literal ' ', and any
		// other value is quoted with its quotes doubled.
		return
			s == null ? "NULL" :
			(s.length() == 0 ? unicodePrefix() + "' '" :
				unicodePrefix() + "'" + encodeSql(s) + "'"
			);
	}
	
	/** Encodes any embedded single quotes in the given SQL string. **/
	public static String encodeSql(String s)
	{
		// Single quotes in a string literal are encoded by doubling
		// the quote, so that the quote is stored instead of ending
		// the literal.
		StringBuffer sb = new StringBuffer(2*s.length() + 1);
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '\'') {
				sb.append('\'');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	private static String decodeString(ResultSet rs, int i) throws SQLException
	{
		return normalizeString(rs.getString(i));
	}
	
	private static String normalizeString(String s)
	{
		// Applied to values read back and, through normalizeShortText, to values being written.
		if (s == null) return null;
		
		int len = s.length();
		
		// Normalize a single space to an empty string; empty strings
		// are stored as a single space (see prepareString).
		if (len == 1 && s.charAt(0) == ' ') return "";
		
		// Trim off any trailing whitespace.
		int p = len;
		// Walks back from the end past whitespace. For example, "abc \t" ends with p = 3 and gives
		// "abc", while an all-blank string gives "".
		while ((p > 0) && Character.isWhitespace(s.charAt(p-1))) {
			p--;
		}
		if (p < len) {
			return s.substring(0, p);
		}
		return s;
		
	}
	
	public static Timestamp prepareDate(Date d)
	{
		// Integer division drops the milliseconds, for example 1234567 ms becomes 1234000 ms, so
		// stored values match what normalizeDate returns on read.
		return (d == null ? (Timestamp)null : new Timestamp(d.getTime() / 1000 * 1000));
	}

	public static String encodeDate(Date d)
	{
		Timestamp ts = prepareDate(d);
		// Uses the JDBC timestamp escape syntax, with the text that Timestamp.toString produces.
		return ts == null ? "NULL" : "{ts '" + ts + "'}";
	}

	/**
	 * Returns a plain Date truncated to seconds, so it compares equal to the value that was
	 * prepared for the write.
	 */
	public static Date decodeDate(ResultSet rs, int i) throws SQLException { return Fields.normalizeDate(rs.getTimestamp(i)); }

	public static Date normalizeDate(Date d)
	{
		// throw out milliseconds
		return d == null ? null : new Date(d.getTime() / 1000 * 1000);
	}

	public static int prepareInteger(int i)				{ return i; }
	/**
	 * SQL NULL is reported as -1, so a stored -1 and NULL look the same to callers.
	 */
	public static int decodeInteger(ResultSet rs, int i) throws SQLException	{ int x = rs.getInt(i); return rs.wasNull() ? -1 : x; }

	public static short prepareSmallInteger(short i)				{ return i; }
	/**
	 * Same convention as decodeInteger: NULL becomes -1.
	 */
	public static short decodeSmallInteger(ResultSet rs, int i) throws SQLException	{ short x = rs.getShort(i); return rs.wasNull() ? (short) -1 : x; }

	public static short prepareBoolean(boolean b)
	{
		// True is stored as 1 and false as 0, the same as encodeBoolean.
		return (short) (b ? 1 : 0);
	}

	public static short encodeBoolean(boolean b)
	{
		return (short) (b ? 1 : 0);
	}

	public static boolean decodeBoolean(ResultSet rs, int i) throws SQLException
	{
		// Any nonzero value reads as true. NULL gives 0 from getShort, so it reads as false.
		return rs.getShort(i) != 0;
	}

	public static double prepareDouble(double d)				{ return d; }

	public static double encodeDouble(double d)				{ return d; }

	/**
	 * wasNull is checked after getDouble, so NULL becomes -1 as with integers.
	 */
	public static double decodeDouble(ResultSet rs, int i) throws SQLException	{ double x = normalizeDouble(rs.getDouble(i)); return rs.wasNull() ? -1 : x; }

	public static double normalizeDouble(double d)			{ return d; }

	/// Logical field methods //////////////////////////////////////////////////

	/** Returns the string corresponding to the given logical field code. **/
	public static String getFieldString(int fieldCode)
	{
		// A code outside 0 to length-1 throws ArrayIndexOutOfBoundsException. The same holds for
		// the two lookups below.
		return fieldStrings[fieldCode];
	}
	
	/** Returns the field type for the given logical field code. **/
	public static int getTypeCode(int fieldCode)
	{
		return typeCodes[fieldCode];
	}
	
	/** Returns the JDBC type for the given logical field code. **/
	public static int getJdbcCode(int fieldCode)
	{
		return jdbcCodes[fieldCode];
	}
	
	
}
