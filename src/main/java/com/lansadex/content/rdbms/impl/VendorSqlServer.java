/*
 * Supplies SQL Server answers to the RDBMS layer's vendor questions, and also serves an H2
 * database when the connection's driver vendor is "h2". The constructor sets the h2 flag once.
 * Private database support, column type matching, index dropping, error translation and empty
 * result set detection all branch on that flag. Type and field codes index fixed tables in the
 * same way as the Oracle vendors.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.schema.Schema;
import com.lansadex.content.rdbms.schema.SchemaSqlServer;

import java.sql.SQLException;
import java.sql.Types;

class VendorSqlServer
extends    Vendor {

// *** CONSTRUCTORS ***

    VendorSqlServer(RdbmsContext context, Utility utility) {
        super(context, utility);
        // Read from the connection context at construction, so a vendor object keeps the flag for
        // its lifetime and a different driver needs a new instance.
        h2 = "h2".equals(context.getConnectionContext().getDriverVendor());
    }

    /**
     * True when the H2 database stands in for SQL Server (driver vendor "h2").
     */
    private final boolean h2;

// *** OPERATIONS ***

    public Schema getSchema()
    throws DataException {
        return new SchemaSqlServer(this.context);
    }

    public boolean supportsPrivateDatabases() {
        // Private databases are reported only for a real SQL Server connection.
        return !h2;
    }

    public boolean supportsDataDefinitionTransactions() {
        return true;
    }

    public boolean supportsLongTextExpressions() {
        return true;
    }

    public String getTextSearchPropertyTypeExpression() {
        return "PROPERTYTYPE IN (0, 1)";
    }

    public TextSearchExpression getTextSearchExpression() {
        return new TextSearchExpressionSqlServer();
    }

    /**
     * An exact match passes; each other expected type accepts fixed substitutes, some only under
     * H2. For example, expected LONGVARBINARY with actual BLOB passes only when h2 is set, and
     * expected INTEGER accepts nothing but INTEGER.
     */
    public boolean expectedColumnType(int actualJdbcType, int expectedJdbcType) {

        if (expectedJdbcType == actualJdbcType) return true;
        switch(expectedJdbcType) {
        // -10 is a non-standard type code; H2 reports NTEXT as VARCHAR and IMAGE as BLOB
        case Types.LONGVARCHAR: return (actualJdbcType == -10) || (h2 && actualJdbcType == Types.VARCHAR);
        case Types.LONGVARBINARY: return h2 && actualJdbcType == Types.BLOB;
        case Types.DOUBLE: return (actualJdbcType == Types.FLOAT);
        // VARCHAR accepts CHAR and NVARCHAR on both databases.
        case Types.VARCHAR: return (actualJdbcType == Types.CHAR) || (actualJdbcType == Types.NVARCHAR);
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
        "NVARCHAR" /* 8 */,
        "NTEXT" /* 9 */,
        "IMAGE" /* 10 */,
        "DATETIME" /* 11 */ };

    public String getTypeName(int typeCode) {
        return typeNames[typeCode];
    }

    private static final String[] fieldTypes = {
        "SMALLINT",  /* 0 */
        "INTEGER",  /* 1 */
        "NVARCHAR(255)",  /* 2 */
        "NVARCHAR(255)",  /* 3 */
        "NTEXT",  /* 4 */
        "IMAGE",  /* 5 */
        "DATETIME",  /* 6 */
        "SMALLINT",  /* 7 */
        "DOUBLE PRECISION" /* 8 */
    };

    public String getFieldType(int fieldCode) {
        return fieldTypes[fieldCode];
    }

    /**
     * Codes 2 and 3 build a sized type, so length 100, national and varying gives NVARCHAR(100).
     * Code 4 chooses NTEXT or TEXT by the national flag alone, and other codes use the default
     * table.
     */
    public String getFieldType(
            int fieldCode,
            int length,
            boolean national,
            boolean varying) {

        switch(fieldCode) {

        case 2:
        case 3: {
            String baseName;
            if (national) {
                baseName = (varying) ? "NVARCHAR" : "NCHAR";
            }
            else {
                baseName = (varying) ? "VARCHAR" : "CHAR";
            }
            return new StringBuffer().append(baseName).
                    append('(').append(length).append(')').toString();
        }

        case 4:
            return (national) ? "NTEXT" : "TEXT";

        default: {
            return this.getFieldType(fieldCode);
        }}
    }

    /**
     * Drops the key by its constraint name, for example "ALTER TABLE ITEMS DROP CONSTRAINT
     * PK_ITEMS".
     */
    public String getDropPrimaryKeyStatement(String table, String constraint) {
        return new StringBuffer().
                append("ALTER TABLE ").append(table).
                append(" DROP CONSTRAINT ").append(constraint).toString();
    }

    public String getDropIndexStatement(String table, String index) {
        // H2 takes the bare index name, while SQL Server needs it qualified by table, as in "DROP
        // INDEX ITEMS.IX_TITLE".
        if (h2) return "DROP INDEX " + index;
        return new StringBuffer().
                append("DROP INDEX ").append(table).append('.').append(index).toString();
    }

    public String getAlterColumnClause(String columnDefinition) {
        // No parentheses here, for example "ALTER COLUMN TITLE NVARCHAR(100)".
        return new StringBuffer().
                append("ALTER COLUMN ").append(columnDefinition).toString();
    }

    public String getLengthOperator() {
        return "LEN";
    }

    /**
     * Follows the same contract as the Oracle form: a match yields the generic code, no match
     * yields -1, and an unknown operation code throws. Because && binds tighter than ||, each H2
     * code below counts only when h2 is set, while the SQL Server codes count on either database.
     */
    public int getErrorCode(int operationCode, int realCode) {
        int errorCode = -1;
        switch (operationCode) {
        case -1:
            if (realCode == 1205 || h2 && realCode == 40001) errorCode = 5;
            break;
        case 0:
            // Integer division makes realCode / 10 == 406 match every code from 4060 to 4069, so
            // 4064 gives 0 while 4070 gives -1.
            if (realCode == 911 || (realCode / 10) == 406 || h2 && (realCode == 90013 || realCode == 90146)) errorCode = 0;
            break;
        case 1:
            if (realCode == 3701) errorCode = 0;
            break;
        case 2:
            if (realCode == 1801) errorCode = 1;
            break;
        case 3:
            // Operations 3 and 5 both map a missing table to 2 but recognize different SQL Server
            // codes; under H2 they share the same range check.
            if (realCode == 3701 || h2 && isTableNotFound(realCode)) errorCode = 2;
            break;
        case 4:
            if (realCode == 2714 || h2 && realCode == 42101) errorCode = 3;
            break;
        case 5:
            if (realCode == 208 || h2 && isTableNotFound(realCode)) errorCode = 2;
            break;
        case 6:
        case 7:
            if (realCode == 2627 || realCode == 2601 || h2 && realCode == 23505) errorCode = 4;
            break;
        default:
            throw new ContentRuntimeException("Unexpected operation code: "+operationCode);
        }
        return errorCode;
    }

    /**
     * H2's codes for a missing table: plain, with candidate names, in an empty database.
     */
    private static boolean isTableNotFound(int realCode) {
        // The range is inclusive, so 42102, 42103 and 42104 match and 42101 does not; 42101 is
        // checked separately for operation 4.
        return realCode >= 42102 && realCode <= 42104;
    }

    /**
     * Decided by message text, for H2 by its "no data is available" code; a null message means
     * not empty.
     */
    protected boolean isEmptyResultSet(SQLException cause) {
        // The H2 code is tested before the message, so code 2000 counts as empty even when the
        // message is null.
        if (h2 && cause.getErrorCode() == 2000) return true;
        String text = cause.getMessage();
        if (text == null) return false;
        return (text.indexOf("No current row") != -1) ||
                (text.indexOf("Invalid operation for the current cursor position") != -1);
    }

}
