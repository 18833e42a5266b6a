/*
 * Compares the tables, columns, primary keys and indexes in the live database with those the
 * schema expects, and reports each difference through error. doExecute loads the schema status and
 * definition, opens the connection and then runs the base-table and item-table checks. Each check
 * builds two TreeMaps of Table objects keyed by case-insensitive Name: one from JDBC metadata and
 * one from the definition, or for item tables from the PCSDIRECTORY and PCSPROPERTIES rows.
 * checkTables then compares the two maps with getMissing, getUnexpected and getMatching, and goes
 * down into columns, primary keys and indexes. The four fields at the end are set in doExecute and
 * read by the later methods, so they must be set before any check runs.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.rdbms.RdbmsSchemaStatus;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.content.rdbms.schema.Definition;
import com.lansadex.content.rdbms.schema.Definitions;
import com.lansadex.content.rdbms.schema.Fields;
import com.lansadex.content.rdbms.schema.Schema;
import com.lansadex.content.rdbms.schema.Tables;
import com.lansadex.util.Filter;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DbCheckSchema extends DbTask {
    /**
     * Command-line entry point; argument handling is left to the inherited executeMain.
     */
    public static void main(String[] args) {
        new DbCheckSchema().executeMain(args);
    }

    // Template methods

    protected void doExecute() throws Exception {
        // The status and definition go into fields because checkItemTables, checkColumns and
        // getExpectedBaseTables read them later, so they are set before any check starts.
        Schema schema = getSchema();
        schemaStatus = schema.getStatus();
        definition = schema.getDefinition();

        // The full status is printed only when running as a background task.
        if (isBackgroundTask()) {
            schema.printStatus(getPrintStream());
        }

        // Require the schema version to be exact.
        if (schemaStatus.currentVersion != schemaStatus.latestVersion) {
            // The versions are compared with inequality, so both an older and a newer database are
            // reported. For example, current 74 with latest 75 gives "Expected schema version of
            // 75 but found: 74".
            error(new StringBuffer().append("Expected schema version of ")
                .append(schemaStatus.latestVersion)
                .append(" but found: ")
                .append(schemaStatus.currentVersion)
                .toString());
        }

        // getExistingTables reads databaseMetaData and getExpectedItemTables creates statements on
        // connection, so both fields must be set before the table checks.
        connection = getConnection();
        connection.open();
        databaseMetaData = connection.getMetaData();

        // Check database tables.
        checkBaseTables();
        // Base tables are checked before item tables. Each check scans the metadata again with its
        // own name filter.
        checkItemTables();
    }
    
    // Private methods
    
    private void checkBaseTables() throws Exception {
        println("Checking base tables...");
        // Existing base tables are the PCS-prefixed names that are not PCSITEM-prefixed. The
        // expected set is built only from the schema definition.
        checkTables(getExistingBaseTables(), getExpectedBaseTables());
    }
    
    private void checkItemTables() throws Exception {
        // From version 75 on, the expected map is empty, so every PCSITEM table still present is
        // reported as unexpected and none as missing.
        println("Checking item tables...");
        // TableItems drops the item tables at schema version 75; none is expected from then on.
        checkTables(getExistingItemTables(), schemaStatus.currentVersion < 75 ? getExpectedItemTables() : new TreeMap());
    }

    /**
     * Diffs two maps of Table keyed by Name. Names only in expected are missing, names only in
     * existing are unexpected, and shared names go on to the detailed checks. For example,
     * existing {PCSA, PCSC} and expected {PCSA, PCSB} report PCSB as missing and PCSC as
     * unexpected, and only PCSA is checked further.
     */
    private void checkTables(Map existingTables, Map expectedTables) throws Exception {
        // Error for each expected table that was not found.
        Map missingTables = getMissing(existingTables, expectedTables);
        // The error text uses the Table's toString, which returns the name as written in the
        // source map.
        Iterator missingIterator = missingTables.values().iterator();
        while (missingIterator.hasNext()) {
            error(new StringBuffer().append("Expected table not found: ")
                .append(missingIterator.next())
                .toString());
        }

        // Error for each unexpected table that was found.
        Map unexpectedTables = getUnexpected(existingTables, expectedTables);
        Iterator unexpectedIterator = unexpectedTables.values().iterator();
        while (unexpectedIterator.hasNext()) {
            error(new StringBuffer().append("Found unexpected table: ")
                .append(unexpectedIterator.next())
                .toString());
        }

        // Check columns, primary key and indexes of each table that was found and expected.
        existingTables = getMatching(existingTables, expectedTables);
        // After both calls the two maps hold the same key set. Both are TreeMaps ordered by Name,
        // so the two value iterators below visit the same table names in lockstep. Reassigning
        // existingTables first is harmless because this call reads only its keys.
        expectedTables = getMatching(expectedTables, existingTables);
        Iterator existingTableValues = existingTables.values().iterator();
        Iterator expectedTableValues = expectedTables.values().iterator();
        while (existingTableValues.hasNext()) {
            Table existingTable = (Table)existingTableValues.next();
            Table expectedTable = (Table)expectedTableValues.next();
            // The expected table's name appears in the messages, so the spelling from the
            // definition is shown rather than the case the database reports.
            Name tableName = expectedTable.getName();
            // Each pair is compared at three levels; the three checks are independent and share no
            // state.
            checkColumns(tableName, existingTable.getColumns(), expectedTable.getColumns());
            checkPrimaryKey(tableName, existingTable.getPrimaryKey(), expectedTable.getPrimaryKey());
            checkIndexes(tableName, existingTable.getIndexes(), expectedTable.getIndexes());
        }
    }

    /**
     * Same diff as checkTables, applied to columns keyed by Name. Type and nullability are then
     * compared only for columns present on both sides.
     */
    private void checkColumns(Name tableName, Map existingColumns, Map expectedColumns) throws Exception {
        // Error for each expected column that was not found.
        Map missingColumns = getMissing(existingColumns, expectedColumns);
        // Missing column messages read as table.column, using the expected table's name.
        Iterator missingIterator = missingColumns.values().iterator();
        while (missingIterator.hasNext()) {
            error(new StringBuffer().append("Expected column not found: ")
                .append(tableName)
                .append('.')
                .append(missingIterator.next())
                .toString());
        }

        // Error for each unexpected column that was found.
        Map unexpectedColumns = getUnexpected(existingColumns, expectedColumns);
        Iterator unexpectedIterator = unexpectedColumns.values().iterator();
        while (unexpectedIterator.hasNext()) {
            error(new StringBuffer().append("Found unexpected column: ")
                .append(tableName)
                .append('.')
                .append(unexpectedIterator.next())
                .toString());
        }

        // Check type and nulls of each column that was found and expected.
        existingColumns = getMatching(existingColumns, expectedColumns);
        // As in checkTables, matching each map against the other gives equal key sets, so the two
        // iterators below pair columns of the same name.
        expectedColumns = getMatching(expectedColumns, existingColumns);
        Iterator existingColumnValues = existingColumns.values().iterator();
        Iterator expectedColumnValues = expectedColumns.values().iterator();
        while (existingColumnValues.hasNext()) {
            Column existingColumn = (Column)existingColumnValues.next();
            Column expectedColumn = (Column)expectedColumnValues.next();
            // The qualified name built from the expected column's spelling is used in both error
            // messages below.
            String columnName = new StringBuffer().append(tableName)
                .append('.')
                .append(expectedColumn.getName())
                .toString();

            // Type.
            int existingType = existingColumn.getType();
            int expectedType = expectedColumn.getType();
            // Types are not compared with equality; the vendor's expectedColumnType decides
            // whether the reported JDBC code is acceptable for the expected one.
            if (!getVendor().expectedColumnType(existingType, expectedType)) {
                error(new StringBuffer().append("Expected column type of ")
                    .append(expectedType)
                    .append(" for ")
                    .append(columnName)
                    .append(" but found: ")
                    .append(existingType)
                    .toString());
            }

            // Nulls.
            boolean existingAllowsNulls = existingColumn.allowsNulls();
            boolean expectedAllowsNulls = expectedColumn.allowsNulls();
            // A nullability mismatch is always reported when the expected column allows nulls.
            // When it is expected NOT NULL, the mismatch is reported only if the column's version
            // is no later than the version the database was created at. For example, with
            // createdVersion 60, a column of version 70 that is expected NOT NULL but found
            // nullable is tolerated, while version 50 is reported.
            if (existingAllowsNulls != expectedAllowsNulls
                && (expectedAllowsNulls
                || expectedColumn.getVersion() <= schemaStatus.createdVersion)) {
                error(new StringBuffer().append("Expected column nulls of ")
                    .append(expectedAllowsNulls)
                    .append(" for ")
                    .append(columnName)
                    .append(" but found: ")
                    .append(existingAllowsNulls)
                    .toString());
            }    
        }
    }

    /**
     * Both keys come from Table.getPrimaryKey, which returns a PrimaryKey with an empty name and
     * no columns when none was loaded or defined. A table with no key on either side therefore
     * passes through the final branch with empty maps and reports nothing.
     */
    private void checkPrimaryKey(Name tableName, PrimaryKey existingPrimaryKey, PrimaryKey expectedPrimaryKey)
        throws Exception {
        Map existingColumns = existingPrimaryKey.getColumns();
        Map expectedColumns = expectedPrimaryKey.getColumns();

        // The branches are exclusive. Presence is checked first, then the key name
        // (case-insensitive through Name.equals), and columns are compared only when the names
        // agree. A wrongly named key therefore hides any column differences until its name
        // matches.
        if (existingColumns.size() == 0 && expectedColumns.size() != 0) {
            error(new StringBuffer().append("Primary key not found for: ")
                .append(tableName)
                .toString());
        }
        else if (existingColumns.size() != 0 && expectedColumns.size() == 0) {
            error(new StringBuffer().append("Found unexpected primary key for: ")
                .append(tableName)
                .toString());
        }
        else if (!existingPrimaryKey.getName().equals(expectedPrimaryKey.getName())) {
            error(new StringBuffer().append("Expected primary key ")
                .append(tableName)
                .append('.')
                .append(expectedPrimaryKey.getName())
                .append(" but found: ")
                .append(tableName)
                .append('.')
                .append(existingPrimaryKey.getName())
                .toString());
        }
        else {
            // Error for each expected column that was not found.
            Map missingColumns = getMissing(existingColumns, expectedColumns);
            // The column messages use table.column rather than the key name.
            Iterator missingIterator = missingColumns.values().iterator();
            while (missingIterator.hasNext()) {
                error(new StringBuffer().append("Expected primary key column not found: ")
                    .append(tableName)
                    .append('.')
                    .append(missingIterator.next())
                    .toString());
            }
    
            // Error for each unexpected column that was found.
            Map unexpectedColumns = getUnexpected(existingColumns, expectedColumns);
            Iterator unexpectedIterator = unexpectedColumns.values().iterator();
            while (unexpectedIterator.hasNext()) {
                error(new StringBuffer().append("Found unexpected primary key column: ")
                    .append(tableName)
                    .append('.')
                    .append(unexpectedIterator.next())
                    .toString());
            }
    
            // Check position of each column that was found and expected.
            existingColumns = getMatching(existingColumns, expectedColumns);
            // Both maps end up with the same keys, so the iterators pair columns of the same name.
            expectedColumns = getMatching(expectedColumns, existingColumns);
            Iterator existingColumnValues = existingColumns.values().iterator();
            Iterator expectedColumnValues = expectedColumns.values().iterator();
            while (existingColumnValues.hasNext()) {
                Column existingColumn = (Column)existingColumnValues.next();
                Column expectedColumn = (Column)expectedColumnValues.next();
                String columnName = new StringBuffer().append(tableName)
                    .append('.')
                    .append(expectedColumn.getName())
                    .toString();
    
                // Position.
                int existingPosition = existingColumn.getPosition();
                int expectedPosition = expectedColumn.getPosition();
                // Existing positions come from KEY_SEQ in the JDBC metadata. Expected positions
                // are assigned 1, 2, ... in the order the definition adds the columns. For
                // example, an archived item key expects DIRECTORYID at 1 and VERSION at 2.
                if (existingPosition != expectedPosition) {
                    error(new StringBuffer().append("Expected primary key column position of ")
                        .append(expectedPosition)
                        .append(" for ")
                        .append(columnName)
                        .append(" but found: ")
                        .append(existingPosition)
                        .toString());
                }
            }
        }
    }

    /**
     * Indexes are diffed by Name. Matching indexes are then checked for uniqueness and for the set
     * of column names.
     */
    private void checkIndexes(Name tableName, Map existingIndexes, Map expectedIndexes) throws Exception {
        // Error for each expected index that was not found.
        Map missingIndexes = getMissing(existingIndexes, expectedIndexes);
        Iterator missingIterator = missingIndexes.values().iterator();
        while (missingIterator.hasNext()) {
            error(new StringBuffer().append("Expected index not found: ")
                .append(tableName)
                .append('.')
                .append(missingIterator.next())
                .toString());
        }

        // Error for each unexpected index that was found.
        Map unexpectedIndexes = getUnexpected(existingIndexes, expectedIndexes);
        Iterator unexpectedIterator = unexpectedIndexes.values().iterator();
        while (unexpectedIterator.hasNext()) {
            error(new StringBuffer().append("Found unexpected index: ")
                .append(tableName)
                .append('.')
                .append(unexpectedIterator.next())
                .toString());
        }

        // Check uniqueness and columns of each index that was found and expected.
        existingIndexes = getMatching(existingIndexes, expectedIndexes);
        // Pairing indexes by iterator relies on the two TreeMaps having equal key sets after
        // matching.
        expectedIndexes = getMatching(expectedIndexes, existingIndexes);
        Iterator existingIndexValues = existingIndexes.values().iterator();
        Iterator expectedIndexValues = expectedIndexes.values().iterator();
        while (existingIndexValues.hasNext()) {
            Index existingIndex = (Index)existingIndexValues.next();
            Index expectedIndex = (Index)expectedIndexValues.next();
            // Index messages are qualified as table.index, using the expected spelling.
            String indexName = new StringBuffer().append(tableName)
                .append('.')
                .append(expectedIndex.getName())
                .toString();

            // Uniqueness.
            boolean existingIsUnique = existingIndex.isUnique();
            boolean expectedIsUnique = expectedIndex.isUnique();
            if (existingIsUnique != expectedIsUnique) {
                error(new StringBuffer().append("Expected unique index of ")
                    .append(expectedIsUnique)
                    .append(" for ")
                    .append(indexName)
                    .append(" but found: ")
                    .append(existingIsUnique)
                    .toString());
            }

            // Columns.
            Map existingColumns = existingIndex.getColumns();
            // Index columns are created with Column(name) and carry no position, so only which
            // columns belong to the index is compared, not their order within it.
            Map expectedColumns = expectedIndex.getColumns();

            // Error for each expected column that was not found.
            Map missingColumns = getMissing(existingColumns, expectedColumns);
            // Column messages here read table.index.column.
            Iterator missingColumnIterator = missingColumns.values().iterator();
            while (missingColumnIterator.hasNext()) {
                error(new StringBuffer().append("Expected index column not found: ")
                    .append(indexName)
                    .append('.')
                    .append(missingColumnIterator.next())
                    .toString());
            }

            // Error for each unexpected column that was found.
            Map unexpectedColumns = getUnexpected(existingColumns, expectedColumns);
            Iterator unexpectedColumnIterator = unexpectedColumns.values().iterator();
            while (unexpectedColumnIterator.hasNext()) {
                error(new StringBuffer().append("Found unexpected index column: ")
                    .append(indexName)
                    .append('.')
                    .append(unexpectedColumnIterator.next())
                    .toString());
            }
        }
    }

    private Map getExistingBaseTables() throws Exception {
        // Name.startsWith lowercases both sides, so the prefix test ignores case. For example,
        // "pcsUser" is accepted and "PcsItem12" is rejected.
        Filter baseTableNameFilter = new Filter() {
            public boolean accept(Object o) {
                Name name = (Name)o;
                return name.startsWith("PCS") && !name.startsWith("PCSITEM");
            }
        };

        return getExistingTables(baseTableNameFilter);
    }

    private Map getExistingItemTables() throws Exception {
        // Accepts every name that starts with PCSITEM in any case, which is exactly the set the
        // base filter rejects.
        Filter itemTableNameFilter = new Filter() {
            public boolean accept(Object o) {
                Name name = (Name)o;
                return name.startsWith("PCSITEM");
            }
        };

        return getExistingTables(itemTableNameFilter);
    }

    /**
     * Builds the existing tables in four passes over JDBC metadata: table names, then columns,
     * then primary keys, then indexes. The last three passes loop over the tables gathered in the
     * first. The index pass must follow the key pass, because it reads each table's key name. The
     * returned TreeMap is keyed by Name.
     */
    private Map getExistingTables(Filter tableNameFilter) throws Exception {
        Map tables = new TreeMap();
        ResultSet resultSet = null;
        try {
            // Search for tables.
            println("Searching for existing tables...");
            // The vendor normalizes the pattern before the metadata lookup. In a JDBC pattern, %
            // matches any run of characters, so this finds every table beginning with PCS; the
            // filter then narrows the result.
            String pattern = getPattern("PCS%");
            resultSet = databaseMetaData.getTables(null, null, pattern, null);
            while (resultSet.next()) {
                // Column 3 of getTables is TABLE_NAME.
                Name name = new Name(resultSet.getString(3));
                if (tableNameFilter.accept(name)) {
                    // addTable reports a name that repeats case-insensitively, for example when
                    // two schemas both hold a PCS table.
                    addTable(tables, name.toString());
                }
            }
            // Each result set is closed before the variable is reused. The finally block closes
            // only the last one assigned.
            resultSet.close();

            // Search for columns.
            println("Searching for existing columns...");
            Iterator columnTableIterator = tables.values().iterator();
            while (columnTableIterator.hasNext()) {
                Table table = (Table)columnTableIterator.next();
                pattern = getPattern(table.getName());
                // Column 4 is COLUMN_NAME, 5 is DATA_TYPE as a java.sql.Types code, and 11 is
                // NULLABLE.
                resultSet = databaseMetaData.getColumns(null, null, pattern, "%");
                while (resultSet.next()) {
                    String name = resultSet.getString(4);
                    int type = resultSet.getShort(5);
                    // Only 1 (DatabaseMetaData.columnNullable) counts as nullable. columnNoNulls
                    // and columnNullableUnknown both read as false.
                    boolean nulls = resultSet.getInt(11) == 1;
                    table.addColumn(name, type, nulls);
                }
                resultSet.close();
            }

            // Search for primary keys.
            println("Searching for existing primary keys...");
            Iterator keyTableIterator = tables.values().iterator();
            while (keyTableIterator.hasNext()) {
                Table table = (Table)keyTableIterator.next();
                pattern = getPattern(table.getName());
                // Column 4 is COLUMN_NAME, 5 is KEY_SEQ (the position in the key) and 6 is
                // PK_NAME. The first row fixes the key name inside Table.addPrimaryKeyColumn.
                resultSet = databaseMetaData.getPrimaryKeys(null, null, pattern);
                while (resultSet.next()) {
                    String columnName = resultSet.getString(4);
                    int columnPosition = resultSet.getInt(5);
                    String indexName = resultSet.getString(6);
                    table.addPrimaryKeyColumn(indexName, columnName, columnPosition);
                }
                resultSet.close();
            }

            // Search for indexes.
            println("Searching for existing indexes...");
            Iterator indexTableIterator = tables.values().iterator();
            while (indexTableIterator.hasNext()) {
                Table table = (Table)indexTableIterator.next();
                // Primary keys must be loaded before this point. The index whose name equals the
                // primary key name is skipped below, because many databases report the key's
                // backing index through getIndexInfo and it would otherwise show up as an
                // unexpected index. When no key was found, the name stays null, and equals(null)
                // never matches. H2 names that index PRIMARY_KEY_n whatever the key's name.
                boolean h2 = "h2".equals(getConnectionContext().getDriverVendor());
                String primaryKeyName = null;
                // An empty name means no key rows were found for this table.
                if (table.getPrimaryKey().getName().toString().length() > 0) {
                    primaryKeyName = table.getPrimaryKey().getName().toString();
                }
                pattern = getPattern(table.getName());
                // unique=false asks for all indexes, not only unique ones, and approximate=false
                // asks for exact statistics.
                resultSet = databaseMetaData.getIndexInfo(null, null, pattern, false, false);
                while (resultSet.next()) {
                    short indexType = resultSet.getShort(7);
                    // Column 4 is NON_UNIQUE, so it is negated to get uniqueness. Column 6 is
                    // INDEX_NAME, 7 is TYPE and 9 is COLUMN_NAME.
                    boolean uniqueIndex = !resultSet.getBoolean(4);
                    String indexName = resultSet.getString(6);
                    String columnName = resultSet.getString(9);
                    // Statistic rows describe the table rather than an index and carry a null
                    // index name, so both tests drop them. The last two tests drop the primary
                    // key's backing index.
                    if (indexType != DatabaseMetaData.tableIndexStatistic
                        && indexName != null
                        && !indexName.equals(primaryKeyName)
                        && !(h2 && indexName.startsWith("PRIMARY_KEY_"))) {
                        // A multi-column index arrives as one row per column; addIndexColumn
                        // groups the rows by index name.
                        table.addIndexColumn(indexName, uniqueIndex, columnName);
                    }
                }
                resultSet.close();
            }
        }
        finally {
            // The catch also absorbs the NullPointerException raised when getTables failed before
            // any result set was assigned.
            try { resultSet.close(); } catch (Exception x) { /* ignore */ }
        }

        return tables;
    }

    /**
     * Builds the expected base tables from the definition. Each table is added under its own name,
     * plus an archived copy under Tables.archivedName when the table is archived. Each column,
     * key, key column, index and index column goes to the active table, the archived table or
     * both, according to its isActive and isArchived flags.
     */
    private Map getExpectedBaseTables() throws Exception {
        Map tables = new TreeMap();

        Iterator tableDefIterator = definition.getTables().iterator();
        while (tableDefIterator.hasNext()) {
            Definitions.Table tableDef = (Definitions.Table)tableDefIterator.next();
            // addTable reports a duplicate when two definitions, or a definition and an archived
            // name, coincide case-insensitively.
            Table activeTable = addTable(tables, tableDef.getName());
            Table archivedTable = null;
            if (tableDef.isArchived()) {
                archivedTable = addTable(tables, Tables.archivedName(tableDef.getName()));
            }

            // Columns.
            Iterator columnDefIterator = tableDef.getColumns().iterator();
            while (columnDefIterator.hasNext()) {
                Definitions.Table.Column columnDef = (Definitions.Table.Column)columnDefIterator.next();
                if (columnDef.isActive()) {
                    // Columns carry their definition version, which checkColumns compares with
                    // createdVersion to decide whether a nullability mismatch counts.
                    // Fields.getJdbcCode turns the definition type into the JDBC code that the
                    // metadata reports.
                    activeTable.addColumn(
                        columnDef.getName(),
                        Fields.getJdbcCode(columnDef.getType()),
                        columnDef.allowsNulls(),
                        columnDef.getVersion());
                }
                if (columnDef.isArchived()) {
                    archivedTable.addColumn(
                        columnDef.getName(),
                        Fields.getJdbcCode(columnDef.getType()),
                        columnDef.allowsNulls(),
                        columnDef.getVersion());
                }
            }

            // Primary key.
            Definitions.PrimaryKey pkDef = tableDef.getPrimaryKey();
            // With no key definition, both tables keep the default unnamed, empty PrimaryKey,
            // which checkPrimaryKey treats as "no key expected".
            if (pkDef != null) {
                if (pkDef.isActive()) {
                    activeTable.addPrimaryKey(pkDef.getName());
                }
                if (pkDef.isArchived()) {
                    // The archived key name is derived with the same archivedName rule as table
                    // names.
                    archivedTable.addPrimaryKey(Tables.archivedName(pkDef.getName()));
                }

                // Primary key columns.
                Iterator pkColumnIterator = pkDef.getColumns().iterator();
                while (pkColumnIterator.hasNext()) {
                    Definitions.PrimaryKey.Column columnDef = (Definitions.PrimaryKey.Column)pkColumnIterator.next();
                    if (columnDef.isActive()) {
                        // Each call appends at position size+1, so key column positions follow the
                        // definition's column order.
                        activeTable.addPrimaryKeyColumn(columnDef.getName());
                    }
                    if (columnDef.isArchived()) {
                        archivedTable.addPrimaryKeyColumn(columnDef.getName());
                    }
                }
            }

            // Indexes.
            Iterator indexIterator = tableDef.getIndexes().iterator();
            while (indexIterator.hasNext()) {
                Definitions.Index indexDef = (Definitions.Index)indexIterator.next();
                Index activeIndex = null;
                Index archivedIndex = null;
                if (indexDef.isActive()) {
                    // An index is kept in a local variable only when it is added, so that its
                    // columns can be attached below.
                    activeIndex = activeTable.addIndex(indexDef.getName(), indexDef.isUnique());
                }
                if (indexDef.isArchived()) {
                    // Archived index names also go through Tables.archivedName.
                    archivedIndex = archivedTable.addIndex(Tables.archivedName(indexDef.getName()), indexDef.isUnique());
                }

                // Index columns.
                Iterator indexColumnIterator = indexDef.getColumns().iterator();
                while (indexColumnIterator.hasNext()) {
                    Definitions.Index.Column columnDef = (Definitions.Index.Column)indexColumnIterator.next();
                    if (columnDef.isActive()) {
                        // Index columns have no position, which matches checkIndexes comparing
                        // only column membership.
                        activeIndex.addColumn(columnDef.getName());
                    }
                    if (columnDef.isArchived()) {
                        archivedIndex.addColumn(columnDef.getName());
                    }
                }
            }
        }

        return tables;
    }

    private Map getExpectedItemTables() throws Exception {
        // Active and archived item tables are gathered separately and merged into one map. An
        // archived key equal to an active key would be overwritten by putAll.
        Map tables = getExpectedItemTables(false);
        tables.putAll(getExpectedItemTables(true));
        return tables;
    }

    /**
     * Derives the expected item tables from data rather than from the definition. Each DIRECTORYID
     * with ITEMTYPE 2 becomes a table with a DIRECTORYID key (and a VERSION key column when
     * archived). Each PCSPROPERTIES row then adds one or more nullable columns to its table. The
     * archived run reads the tables suffixed with A.
     */
    private Map getExpectedItemTables(boolean archived) throws Exception {
        Map tables = new TreeMap();
        ResultSet resultSet = null;
        String tableSuffix = archived ? "A" : "";
        String messagePrefix = archived ? "Searching for expected archived " : "Searching for expected active ";
        // One statement runs both queries, and the finally block closes it along with the last
        // result set.
        Statement statement = connection.createStatement();

        try {
            // Search for item tables.
            println(new StringBuffer().append(messagePrefix)
                .append("tables...")
                .toString());
            try {
                // The ITEMTYPE filter value 2 is appended as a literal.
                resultSet = statement.executeQuery(
                    new StringBuffer()
                        .append("SELECT DISTINCT DIRECTORYID FROM PCSDIRECTORY").append(tableSuffix).append(" ")
                        .append("WHERE ITEMTYPE=").append(2)
                        .toString());
                while (resultSet.next()) {
                    int typeId = resultSet.getInt(1);
                    // Each distinct id is turned into a table name by Tables.itemTableName, and
                    // into its archived name when archived.
                    String tableName = Tables.itemTableName(typeId);
                    if (archived) {
                        tableName = Tables.archivedName(tableName);
                    }
                    Table table = addTable(tables, tableName);
                    // 4 is java.sql.Types.INTEGER. The 3-argument addColumn gives version 0, so a
                    // nullability mismatch on this column is reported unless createdVersion is
                    // negative.
                    table.addColumn("DIRECTORYID", 4, false);
                    // The expected key name is PK_ plus the possibly archived table name, with
                    // DIRECTORYID at position 1.
                    table.addPrimaryKey(new StringBuffer().append("PK_").append(tableName).toString());
                    table.addPrimaryKeyColumn("DIRECTORYID");
                    if (archived) {
                        table.addColumn("VERSION", 4, false);
                        // Archived tables add VERSION as the second key column, at position 2.
                        table.addPrimaryKeyColumn("VERSION");
                    }
                }
                resultSet.close();
            }
            catch (SQLException e) {
                // An SQLException that the vendor classifies as code 2 is swallowed, and the
                // tables gathered so far are kept. Any other code is rethrown.
                if (getVendor().getErrorCode(5, e) != 2) {
                    throw e;
                }
            }

            // Search for item columns.
            println(new StringBuffer().append(messagePrefix)
                .append("columns...")
                .toString());
            try {
                resultSet = statement.executeQuery(
                    new StringBuffer()
                        .append("SELECT DISTINCT PROPERTYID, TYPEID, PROPERTYTYPE, COLUMNNAME FROM PCSPROPERTIES")
                        .append(tableSuffix)
                        .toString());
                // Records which TYPEIDs have already been reported, so a TYPEID with many
                // properties and no table produces only one error.
                Set typeIds = new HashSet();
                while (resultSet.next()) {
                    int propertyId = resultSet.getInt(1);
                    int typeId = resultSet.getInt(2);
                    Name tableName = new Name(Tables.itemTableName(typeId));
                    if (archived) {
                        tableName = new Name(Tables.archivedName(tableName.toString()));
                    }
                    int propertyType = resultSet.getShort(3);
                    String columnName = resultSet.getString(4);
                    // The lookup uses a Name, so it matches the table added above regardless of
                    // case.
                    Table table = (Table)tables.get(tableName);
                    if (table == null) {
                        if (typeIds.add(new Integer(typeId))) {
                            error(new StringBuffer().append("Found TYPEID of ")
                                .append(typeId)
                                .append(" in PCSPROPERTIES")
                                .append(tableSuffix)
                                .append(" with no corresponding content type")
                                .toString());
                        }
                    }
                    else if (columnName == null) {
                        // A null COLUMNNAME is an error only for the property types that map to
                        // columns below. For any other type, a null name is the expected case and
                        // nothing is added.
                        switch (propertyType) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 9:
                            case 10:
                                error(new StringBuffer().append("Null COLUMNNAME value found for PROPERTYID=")
                                    .append(propertyId)
                                    .append(" in PCSPROPERTIES")
                                    .append(tableSuffix)
                                    .toString());
                        }
                    }
                    else {
                        // Property types map to JDBC type codes.
                        switch (propertyType) {
                            // 12 is VARCHAR, -1 is LONGVARCHAR, 4 is INTEGER, 93 is TIMESTAMP, 1
                            // is CHAR, 5 is SMALLINT and 8 is DOUBLE in java.sql.Types. Every
                            // property column is expected to be nullable.
                            case 0:
                                table.addColumn(columnName, 12, true);
                                break;
                            case 1:
                                table.addColumn(columnName, -1, true);
                                break;
                            case 2:
                                table.addColumn(columnName, 4, true);
                                break;
                            case 3:
                                table.addColumn(columnName, 93, true);
                                break;
                            case 4:
                                // Type 4 adds two size columns and then the five file columns of
                                // type 5, so seven columns in all. For example, "IMG" yields
                                // IMGHSIZE, IMGVSIZE, IMGFILEID, IMGFILEUUID, IMGFILENAME,
                                // IMGFILESIZE and IMGFILEPATH.
                                table.addColumn(new StringBuffer().append(columnName).append("HSIZE").toString(), 4, true);
                                table.addColumn(new StringBuffer().append(columnName).append("VSIZE").toString(), 4, true);
                                // Fall through...
                            case 5:
                                table.addColumn(new StringBuffer().append(columnName).append("FILEID").toString(), 4, true);
                                table.addColumn(new StringBuffer().append(columnName).append("FILEUUID").toString(), 1, true);
                                table.addColumn(new StringBuffer().append(columnName).append("FILENAME").toString(), 12, true);
                                table.addColumn(new StringBuffer().append(columnName).append("FILESIZE").toString(), 4, true);
                                table.addColumn(new StringBuffer().append(columnName).append("FILEPATH").toString(), 12, true);
                                break;
                            case 9:
                                table.addColumn(columnName, 5, true);
                                break;
                            case 10:
                                table.addColumn(columnName, 8, true);
                                break;
                            // Property types that map to no column must have a null COLUMNNAME; a
                            // non-null value for them is reported.
                            default:
                                error(new StringBuffer().append("Non-null COLUMNNAME value found for PROPERTYID=")
                                    .append(propertyId)
                                    .append(" in PCSPROPERTIES")
                                    .append(tableSuffix)
                                    .toString());
                        }
                    }
                }
                resultSet.close();
            }
            catch (SQLException e) {
                // The same error-code rule as for the directory query applies to the properties
                // query.
                if (getVendor().getErrorCode(5, e) != 2) {
                    throw e;
                }
            }
        }
        finally {
            // Closing a result set that is already closed has no effect in JDBC, so this double
            // close is harmless.
            try { resultSet.close(); } catch (Exception x) { /* ignore */ }
            try { statement.close(); } catch (Exception x) { /* ignore */ }
        }

        return tables;
    }

    /**
     * Registers a new Table under its Name. When the name already exists, case-insensitively, a
     * duplicate is reported and the new table replaces the earlier one in the map. The new table
     * is returned either way, so the caller fills it.
     */
    private Table addTable(Map tables, String name) {
        Table table = new Table(name);
        if (tables.put(table.getName(), table) != null) {
            error(new StringBuffer().append("Duplicate table name: ")
                .append(name)
                .toString());
        }
        return table;
    }

    /**
     * Holds one table's columns, indexes and primary key, each keyed by case-insensitive Name.
     * Equality, hashing and ordering all use the name only.
     */
    private final class Table implements Comparable {
        public Table(String name) {
            this.name = new Name(name);
        }
        /**
         * A version of 0 is recorded, so nullability mismatches on these columns are always
         * reported once createdVersion is zero or more.
         */
        public void addColumn(String name, int type, boolean nulls) {
            Column column = new Column(name, type, nulls);
            if (columns.put(column.getName(), column) != null) {
                error(new StringBuffer().append("Duplicate column: ")
                    .append(column)
                    .toString());
            }
        }
        public void addColumn(String name, int type, boolean nulls, int version) {
            Column column = new Column(name, type, nulls, version);
            if (columns.put(column.getName(), column) != null) {
                error(new StringBuffer().append("Duplicate column: ")
                    .append(column)
                    .toString());
            }
        }
        /**
         * Replaces the current key object, dropping any columns already added to it, so callers
         * set the key before adding its columns.
         */
        public PrimaryKey addPrimaryKey(String name) {
            return (primaryKey = new PrimaryKey(name));
        }
        public void addPrimaryKeyColumn(String columnName) {
            primaryKey.addColumn(columnName);
        }
        /**
         * Used for metadata rows. The first row names the key, and later rows keep that name even
         * if their PK_NAME differs. Positions come straight from KEY_SEQ.
         */
        public void addPrimaryKeyColumn(String indexName, String columnName, int columnPosition) {
            if (primaryKey.getName().toString().length() == 0) {
                primaryKey = new PrimaryKey(indexName);
            }
            primaryKey.addColumn(columnName, columnPosition);
        }
        public Index addIndex(String name, boolean unique) {
            Index index = new Index(name, unique);
            if (indexes.put(index.getName(), index) != null) {
                error(new StringBuffer().append("Duplicate index: ")
                    .append(index)
                    .toString());
            }
            return index;
        }
        /**
         * Creates the index on its first row and appends a column on every row. The uniqueness
         * from the first row is kept, and a later row that disagrees is reported.
         */
        public void addIndexColumn(String indexName, boolean uniqueIndex, String columnName) {
            Index index = (Index)indexes.get(new Name(indexName));
            if (index == null) {
                index = new Index(indexName, uniqueIndex);
                indexes.put(index.getName(), index);
            }
            else {
                if (index.isUnique() != uniqueIndex) {
                    error(new StringBuffer().append("Uniqueness of index does not match: ")
                        .append(index)
                        .toString());
                }
            }
            index.addColumn(columnName);
        }
        // Comparable
        public int compareTo(Object o) {
            return name.compareTo(((Table)o).name);
        }
        // Object
        public boolean equals(Object o) {
            return o instanceof Table && name.equals(((Table)o).name);
        }
        public int hashCode() {
            return name.hashCode();
        }
        public String toString() {
            return name.toString();
        }
        //---
        public Name getName() {
            return name;
        }
        public Map getColumns() {
            return columns;
        }
        public PrimaryKey getPrimaryKey() {
            return primaryKey;
        }
        public Map getIndexes() {
            return indexes;
        }
        //---
        private final Name name;
        private final Map columns = new TreeMap();
        /**
         * Starts as an unnamed, empty key so that getPrimaryKey never returns null.
         */
        private PrimaryKey primaryKey = new PrimaryKey();
        private final Map indexes = new TreeMap();
    }

    /**
     * Holds a key name and its columns keyed by Name; each column's position is stored on the
     * Column.
     */
    private final class PrimaryKey {
        public PrimaryKey() {
            this.name = new Name("");
        }
        public PrimaryKey(String name) {
            this.name = new Name(name);
        }
        public void addColumn(String columnName) {
            // The position is one more than the current count, so the first column gets 1, the
            // second 2, and so on. A duplicate still occupies a position number, because the count
            // is read before the put.
            Column column = new Column(columnName, columns.size() + 1);
            if (columns.put(column.getName(), column) != null) {
                error(new StringBuffer().append("Duplicate column: ")
                    .append(column)
                    .toString());
            }
        }
        public void addColumn(String columnName, int columnPosition) {
            Column column = new Column(columnName, columnPosition);
            if (columns.put(column.getName(), column) != null) {
                error(new StringBuffer().append("Duplicate column: ")
                    .append(column)
                    .toString());
            }
        }
        // Object
        public String toString() {
            return name.toString();
        }
        //---
        public Name getName() {
            return name;
        }
        public Map getColumns() {
            return columns;
        }
        //---
        private final Name name;
        private final Map columns = new TreeMap();
    }

    /**
     * An index name, its uniqueness and its columns. Equality and ordering use the name only.
     */
    private final class Index implements Comparable {
        public Index(String name, boolean unique) {
            this.name = new Name(name);
            this.unique = unique;
        }
        public void addColumn(String columnName) {
            Column column = new Column(columnName);
            if (columns.put(column.getName(), column) != null) {
                error(new StringBuffer().append("Duplicate column: ")
                    .append(column)
                    .toString());
            }
        }
        // Comparable
        public int compareTo(Object o) {
            return name.compareTo(((Index)o).name);
        }
        // Object
        public boolean equals(Object o) {
            return o instanceof Index && name.equals(((Index)o).name);
        }
        public int hashCode() {
            return name.hashCode();
        }
        public String toString() {
            return name.toString();
        }
        //---
        public Name getName() {
            return name;
        }
        public boolean isUnique() {
            return unique;
        }
        public Map getColumns() {
            return columns;
        }
        //---
        private final Name name;
        private final boolean unique;
        private final Map columns = new TreeMap();
    }

    /**
     * Fields not given default to type -1, nulls false, version 0 and position -1. Which fields
     * matter depends on the context: type and nulls for table columns, position for key columns,
     * and only the name for index columns.
     */
    private final class Column implements Comparable {
        public Column(String name) {
            this(name, -1, false, 0, -1);
        }
        public Column(String name, int position) {
            this(name, -1, false, 0, position);
        }
        public Column(String name, int type, boolean nulls) {
            this(name, type, nulls, 0, -1);
        }
        public Column(String name, int type, boolean nulls, int version) {
            this(name, type, nulls, version, -1);
        }
        private Column(String name, int type, boolean nulls, int version, int position) {
            this.name = new Name(name);
            this.type = type;
            this.nulls = nulls;
            this.version = version;
            this.position = position;
        }
        // Comparable
        public int compareTo(Object o) {
            return name.compareTo(((Column)o).name);
        }
        // Object
        public boolean equals(Object o) {
            return o instanceof Column && name.equals(((Column)o).name);
        }
        public int hashCode() {
            return name.hashCode();
        }
        public String toString() {
            return name.toString();
        }
        //---
        public Name getName() {
            return name;
        }
        public int getType() {
            return type;
        }
        public boolean allowsNulls() {
            return nulls;
        }
        public int getVersion() {
            return version;
        }
        public int getPosition() {
            return position;
        }
        //---
        private final Name name;
        private final int type;
        private final boolean nulls;
        private final int version;
        private final int position;
    }

    /**
     * Keeps the original string for display and a lowercased copy for equality, hashing, ordering
     * and prefix tests. This makes every map key and lookup in this class case-insensitive.
     */
    private final class Name implements Comparable {
        public Name(String string) {
            this.value = string;
            this.normalized = normalize(string);
        }
        // Comparable
        public int compareTo(Object o) {
            return normalized.compareTo(((Name)o).normalized);
        }
        // Object
        public boolean equals(Object o) {
            return o instanceof Name && normalized.equals(((Name)o).normalized);
        }
        public int hashCode() {
            return normalized.hashCode();
        }
        public String toString() {
            return value;
        }
        //---
        public boolean startsWith(String string) {
            // The argument is normalized too, so the caller's case does not matter.
            return normalized.startsWith(normalize(string));
        }
        public boolean endsWith(String string) {
            return normalized.endsWith(normalize(string));
        }
        //---
        private String normalize(String string) {
            return string.toLowerCase();
        }
        //---
        private final String value;
        private final String normalized;
    }

    // Map methods

    public Map getMissing(Map existing, Map expected) {
        // Returns a new TreeMap of the expected entries whose keys are absent from existing;
        // neither argument is modified. The Map constructor orders keys by Name.compareTo.
        Map map = new TreeMap(expected);
        map.keySet().removeAll(existing.keySet());
        return map;
    }
    
    public Map getUnexpected(Map existing, Map expected) {
        // Returns a new TreeMap of the existing entries whose keys are absent from expected.
        Map map = new TreeMap(existing);
        map.keySet().removeAll(expected.keySet());
        return map;
    }
    
    public Map getMatching(Map existing, Map expected) {
        // Keeps the first map's entries whose keys also appear in the second. Applying it in both
        // directions gives two maps with identical, identically ordered key sets.
        Map map = new TreeMap(existing);
        map.keySet().retainAll(expected.keySet());
        return map;
    }

    // Normal methods

    private String getPattern(String string) {
        // Every metadata lookup goes through the vendor's pattern normalization before it is used.
        return getVendor().normalizeMetaDataPattern(string);
    }
    
    private String getPattern(Name name) {
        return getPattern(name.toString());
    }
    
    // Variables

    private RdbmsSchemaStatus schemaStatus;
    /**
     * These are set in doExecute and are null until then, so the private check methods must not be
     * called before it.
     */
    private Definition definition;
    private RdbmsConnection connection;
    private DatabaseMetaData databaseMetaData;
}
