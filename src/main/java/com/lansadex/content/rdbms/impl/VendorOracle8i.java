/*
 * Narrows the Oracle vendor for a server treated here as lacking national character types. Type
 * names and defaults use CHAR and VARCHAR2, supportsUnicode reports false, and VARCHAR columns no
 * longer accept OTHER as a substitute. SQL statements, error translation and the other answers
 * come from the parent unchanged.
 */
package com.lansadex.content.rdbms.impl;

import java.sql.Types;

class VendorOracle8i
extends    VendorOracle 
{

// *** CONSTRUCTORS ***

    VendorOracle8i(RdbmsContext context, Utility utility) {
        super(context, utility);
    }

// *** OPERATIONS ***

    public boolean supportsUnicode() {
        return false;
    }

    /**
     * Follows the same rules as the parent except for VARCHAR, which accepts only VARCHAR or CHAR
     * here; expected LONGVARCHAR still accepts OTHER.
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
        case Types.VARCHAR: return (actualJdbcType == Types.CHAR);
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
        "CHAR" /* 7 */,
        "VARCHAR2" /* 8 */,
        "CLOB" /* 9 */,
        "BLOB" /* 10 */,
        "DATE" /* 11 */ };

    public String getTypeName(int typeCode) {
        return typeNames[typeCode];
    }

    /**
     * Codes 2 and 3 default to VARCHAR2(765), which is the 255-character national size tripled by
     * the overload below.
     */
    private static final String[] fieldTypes = {
        "SMALLINT",  /* 0 */
        "INTEGER",  /* 1 */
        "VARCHAR2(765)",  /* 2 */
        "VARCHAR2(765)",  /* 3 */
        "CLOB",  /* 4 */
        "BLOB",  /* 5 */
        "DATE",  /* 6 */
        "SMALLINT",  /* 7 */
        "DOUBLE PRECISION" /* 8 */
    };

    public String getFieldType(int fieldCode) {
        return fieldTypes[fieldCode];
    }

    public String getFieldType(
            int fieldCode,
            int length,
            boolean national,
            boolean varying) {

        // National fields keep a plain base name but triple the length, so length 255, national
        // and varying gives VARCHAR2(765); a non-national length of 255 stays VARCHAR2(255).
        switch(fieldCode) {

        case 2:
        case 3: {
            String baseName;
            if (national) {
                // no national types here, so reserve room for multi-byte characters
                baseName = (varying) ? "VARCHAR2" : "CHAR";
                length *= 3;
            }
            else {
                baseName = (varying) ? "VARCHAR2" : "CHAR";
            }
            return new StringBuffer().append(baseName).
                    append('(').append(length).append(')').toString();
        }
        
        default: { 
            return this.getFieldType(fieldCode);
        }}
    }

}
