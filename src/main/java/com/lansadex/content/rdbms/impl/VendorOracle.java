/*
 * Supplies the Oracle-specific answers the RDBMS layer asks of a vendor: feature flags, SQL
 * fragments and DDL statements, JDBC type matching for schema checks, column type names chosen by
 * small integer codes, and translation of driver error codes into generic codes. Most methods
 * return fixed strings or flags. The only state read here is the context passed to the superclass
 * constructor, which is used to build the schema object. The type and field tables are indexed
 * directly, so codes outside their ranges throw ArrayIndexOutOfBoundsException.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.schema.Schema;
import com.lansadex.content.rdbms.schema.SchemaOracle;

import java.sql.SQLException;
import java.sql.Types;

class VendorOracle
extends    Vendor
{

// *** CONSTRUCTORS ***

    VendorOracle(RdbmsContext context, Utility utility) {
        super(context, utility);
    }

// *** OPERATIONS ***

    public Schema getSchema()
    throws DataException {
        // Each call builds a new schema object over the shared context rather than reusing one.
        return new SchemaOracle(this.context);
    }

    public boolean supportsPrivateDatabases() {
        return false;
    }

    public boolean supportsDataDefinitionTransactions() {
        return false;
    }

    public boolean supportsLongTextExpressions() {
        return false;
    }

    public String getTextSearchPropertyTypeExpression() {
        // Matches a single property type, where the SQL Server form accepts types 0 and 1.
        return "PROPERTYTYPE=0";
    }

    public TextSearchExpression getTextSearchExpression() {
        return new TextSearchExpressionOracle();
    }

    public String normalizeMetaDataPattern(String pattern) {
        // Upper-cases the pattern before it is used in metadata lookups, so "items%" becomes
        // "ITEMS%"; a null pattern throws NullPointerException.
        return pattern.toUpperCase();
    }

    /**
     * Decides whether a column's reported JDBC type is acceptable for the type the schema expects.
     * An exact match passes; otherwise each expected type has a fixed set of accepted substitutes.
     * For example, expected INTEGER with actual DECIMAL passes, while expected INTEGER with actual
     * NUMERIC returns false.
     */
    public boolean expectedColumnType(int actualJdbcType, int expectedJdbcType) {

        if (expectedJdbcType == actualJdbcType) return true;
        switch(expectedJdbcType) {
        case Types.LONGVARBINARY:
        case Types.LONGVARCHAR:
        case Types.DOUBLE: return (actualJdbcType == Types.OTHER);
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL: return (actualJdbcType == Types.DECIMAL);
        // VARCHAR also accepts CHAR and OTHER; expected types with no case, such as DATE, pass
        // only on an exact match.
        case Types.VARCHAR: return (actualJdbcType == Types.CHAR) || (actualJdbcType == Types.OTHER);
        default: return false;
        }
    }

    private static final String[] typeNames = {
        "SMALLINT" /* 0 */,
        "INTEGER" /* 1 */,
        "REAL" /* 2 */,
        "FLOAT" /* 3 */,
        "DOUBLE PRECISION" /* 4 */,
        "NUMERIC" /* 5 */,
        "DECIMAL" /* 6 */,
        "NCHAR" /* 7 */,
        "NVARCHAR2" /* 8 */,
        "CLOB",  /* 9 */
        "BLOB" /* 10 */,
        "DATE" /* 11 */ };

    /**
     * Maps a type code from 0 to 11 to its column type name; for example, 8 gives NVARCHAR2.
     */
    public String getTypeName(int typeCode) {
        return typeNames[typeCode];
    }

    private static final String[] fieldTypes = {
        "SMALLINT",  /* 0 */
        "INTEGER",  /* 1 */
        "NVARCHAR2(255)",  /* 2 */
        "NVARCHAR2(255)",  /* 3 */
        "CLOB",  /* 4 */
        "BLOB",  /* 5 */
        "DATE",  /* 6 */
        "SMALLINT",  /* 7 */
        "DOUBLE PRECISION" /* 8 */
    };

    /**
     * Returns the default column definition for a field code from 0 to 8; codes 2 and 3 both give
     * NVARCHAR2(255).
     */
    public String getFieldType(int fieldCode) {
        return fieldTypes[fieldCode];
    }

    public String getFieldType(
            int fieldCode,
            int length,
            boolean national,
            boolean varying) {

        // Codes 2 and 3 build a sized character type from the two flags, so length 40, national
        // and not varying gives NCHAR(40); every other code ignores the length and the flags.
        switch(fieldCode) {

        case 2:
        case 3: {
            String baseName;
            if (national) {
                baseName = (varying) ? "NVARCHAR2" : "NCHAR";
            }
            else {
                baseName = (varying) ? "VARCHAR2" : "CHAR";
            }
            return new StringBuffer().append(baseName).
                    append('(').append(length).append(')').toString();
        }

        default: {
            return this.getFieldType(fieldCode);
        }
        }
    }

    /**
     * For table ITEMS this produces "ALTER TABLE ITEMS DROP PRIMARY KEY".
     */
    public String getDropPrimaryKeyStatement(String table, String constraint) {
        return new StringBuffer().
                append("ALTER TABLE ").append(table).
                append(" DROP PRIMARY KEY").toString();
    }

    public String getDropIndexStatement(String table, String index) {
        // Produces "DROP INDEX name" with no table qualifier, unlike the SQL Server form.
        return new StringBuffer().append("DROP INDEX ").append(index).toString();
    }

    public String getAlterColumnKeyWord() {
        return " MODIFY COLUMN ";
    }

    public String getAlterColumnClause(String columnDefinition) {
        // Wraps the definition in parentheses, for example "MODIFY (TITLE NVARCHAR2(100))".
        return new StringBuffer().
                append("MODIFY (").append(columnDefinition).
                append(')').toString();
    }

    public String getLengthOperator() {
        return "LENGTH";
    }

    /**
     * Translates a vendor error code into a generic code for the given operation code. Each
     * operation recognizes one vendor code, anything else yields -1, operations 0 to 2 always
     * yield -1, and an operation code outside -1 to 7 throws ContentRuntimeException. For example,
     * operation 3 with code 942 returns 2, while operation 3 with code 1 returns -1.
     */
    public int getErrorCode(int operationCode, int realCode) {
        int errorCode = -1;
        switch (operationCode) {
        case -1:
            if (realCode == 60) errorCode = 5;
            break;
        case 0:
        case 1:
        case 2:
            break;
        case 3:
            if (realCode == 942) errorCode = 2;
            break;
        case 4:
            if (realCode == 955) errorCode = 3;
            break;
        case 5:
            if (realCode == 942) errorCode = 2;
            break;
        case 6:
        case 7:
            if (realCode == 1) errorCode = 4;
            break;
        default:
            throw new ContentRuntimeException("Unexpected operation code: "+operationCode);
        }
        return errorCode;
    }

    protected boolean isEmptyResultSet(SQLException cause) {
        // The driver error code is checked first; when it differs, the message text is searched
        // for either phrase, and a null message counts as not empty.
        if (cause.getErrorCode() == 17011) return true;
        else {
            String text = cause.getMessage();
            if (text == null) return false;
            return (text.indexOf("Exhausted Resultset") != -1) ||
                    (text.indexOf("Invalid operation for the current cursor position") != -1);
        }
    }

}
