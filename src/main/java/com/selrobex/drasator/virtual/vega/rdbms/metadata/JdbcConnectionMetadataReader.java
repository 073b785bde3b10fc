package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.UncheckedSqlException;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Reads catalog, schema, table, column, key and index metadata through JDBC DatabaseMetaData. Each
 * public call takes a fresh connection from the supplier and closes it before returning.
 */
public class JdbcConnectionMetadataReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcConnectionMetadataReader.class);

    private final String mDataSourceName;
    private final Supplier<Connection> mConnectionSource;
    private final VegaSqlDialect mDialect;
    private final Properties mOptions;

    public static JdbcConnectionMetadataReader fromConnection(String name,
                                                              Supplier<Connection> connection,
                                                              VegaSqlDialect
                                                                      dialect,
                                                              Properties options){
        return new JdbcConnectionMetadataReader(name, connection, dialect, options);
    }

    private JdbcConnectionMetadataReader(
            String theDataSourceName,
            Supplier<Connection> connectionSource,
            VegaSqlDialect theDialect,
            Properties options) {
        mDataSourceName = theDataSourceName;
        mConnectionSource = connectionSource;
        mDialect = theDialect;
        mOptions = options;
    }

    public VegaSqlDialect getDialect() {
        return mDialect;
    }

    public String getDefaultCatalog() {
        try (Connection connection = mConnectionSource.get()) {
            return mDialect.getDefaultCatalog(connection, mOptions);
        } catch (SQLException e) {
            throw new UncheckedSqlException("Exception while reading default catalog for data source "+mDataSourceName+"': "+e.getMessage(), e);
        }
    }

    public @Nonnull Set<String> getCatalogs() {
        return getCatalogs(mConnectionSource, mDataSourceName);
    }

    /**
     *
     * @return A possibly empty set of catalogs
     */
    public static Set<String> getCatalogs(Supplier<Connection> connectionSource, String dataSourceName) {
        // The connection and result set are both closed. Null catalog names are skipped, so the
        // set may be empty.
        try (Connection connection = connectionSource.get(); ResultSet resultSet = connection.getMetaData().getCatalogs()) {
            ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            while (resultSet.next()) {
                String catalog = resultSet.getString(1);
                if (catalog != null) {
                    builder.add(catalog);
                }
            }
            return builder.build();
        } catch (SQLException e) {
            throw new UncheckedSqlException("Exception while reading catalogs for data source "+dataSourceName+"': "+e.getMessage(), e);
        }
    }

    public CatalogSchema getDefaultSchema() {
        try (Connection connection = mConnectionSource.get()) {
            // If the dialect reports both values as null, the CatalogSchema constructor throws
            // IllegalArgumentException. That exception is not wrapped.
            String catalog = mDialect.getDefaultCatalog(connection, mOptions);
            String defaultSchema = mDialect.getDefaultSchema(connection, mOptions);
            return new CatalogSchema(catalog, defaultSchema);
        } catch (SQLException e) {
            throw new UncheckedSqlException("Exception while reading default schema for data source "+mDataSourceName+"': "+e.getMessage(), e);
        }
    }

    public Set<CatalogSchema> getSchemas(String catalog) {
        Set<CatalogSchema> schemas = new HashSet<>();
        try (Connection connection = mConnectionSource.get()) {
            DatabaseMetaData metaData = connection.getMetaData();
            if (mDialect.supportsSchema()) {
                try (ResultSet resultSet = metaData.getSchemas(catalog, null)) {
                    while (resultSet.next()) {
                        // Column 1 is TABLE_SCHEM and column 2 is TABLE_CATALOG. A null catalog
                        // argument applies no catalog filter, so each row supplies its own
                        // catalog.
                        schemas.add(new CatalogSchema(catalog == null ? resultSet.getString(2) : catalog, resultSet.getString(1)));
                    }
                } catch (SQLException|RuntimeException e) {
                    String message = "Exception while reading schemas for catalog " + catalog + " for datasource " + mDataSourceName + "': " + e.getMessage();
                    throw  e instanceof SQLException
                            ? new UncheckedSqlException(message, (SQLException) e)
                            : new DrasatorException(message, e);
                }
            } else {
                // Without schemas, every catalog becomes a catalog-only entry, limited to the
                // requested catalog when one is given. SQLExceptions here are reported by the
                // outer catch.
                try (ResultSet resultSet = metaData.getCatalogs()) {
                    while (resultSet.next()) {
                        if (catalog != null && !catalog.equals(resultSet.getString(1))) {
                            continue;
                        }
                        schemas.add(new CatalogSchema(resultSet.getString(1), null));
                    }
                }
            }
            return schemas;
        } catch (SQLException e) {
            throw new UncheckedSqlException("Exception while reading schemas for "+mDataSourceName+"': "+e.getMessage(), e);
        }
    }

    public JdbcTableMetadata getTableMetadata(QualifiedTableName table, Set<Set<String>> uniqueKeySetsOverride) {
        try (Connection connection = mConnectionSource.get()) {
            DatabaseMetaData metaData = connection.getMetaData();

            // Columns must be read first. Index, unique-key and primary-key lookups all map column
            // names to ordinals through this map.
            LinkedHashMap<String, ColumnMetadata> columns = getColumns(table.getCatalogName(), table.getSchemaName(), table.getTableName(), metaData);
            JdbcTableIndexInfo indexInfo = mDialect.getTableIndexInfo(connection, table.getCatalogName(), table.getSchemaName(), table.getTableName(), columns);
            // The override sets are merged into a copy. indexInfo is updated only when an override
            // is given, but the merged set is used below either way.
            Set<Set<String>> indexCols = Sets.newHashSet(indexInfo.getUniqueColumns());
            if (uniqueKeySetsOverride != null) {
                indexCols.addAll(uniqueKeySetsOverride);
                indexInfo.setUniqueColumns(indexCols);
            }

            LOGGER.debug("Estimated cardinality for {}.{}.{}: {}", table.getCatalogName(), table.getSchemaName(), table.getTableName(), indexInfo.getRowCount());
            List<ImmutableBitSet> uniqueColBitSets = getUniqueColBitSets(table.getTableName(), indexCols, columns);
            ImmutableBitSet primaryKey = getPrimaryKey(metaData.getPrimaryKeys(table.getCatalogName(), table.getSchemaName(), table.getTableName()), columns);
            Collection<ForeignKey> foreignKeys = getForeignKeys(metaData.getImportedKeys(table.getCatalogName(), table.getSchemaName(), table.getTableName()), table.getCatalogName());
            // The fallback key is the first unique set. With several sets, which one is picked
            // follows HashSet iteration order.
            if (primaryKey.isEmpty() && !uniqueColBitSets.isEmpty()) {
                primaryKey = uniqueColBitSets.get(0);
                LOGGER.info("No primary key found for "+table.getTableName()+". Using (zero-based) unique key set: "+primaryKey);
            }

            return new JdbcTableMetadata(mDataSourceName, table, indexInfo, columns, uniqueColBitSets, primaryKey, foreignKeys);
        } catch (SQLException e) {
            LOGGER.warn("Unable to retrieve JDBC metadata for table "+table.getTableName(), e);
            return new JdbcTableMetadata(mDataSourceName, table, JdbcTableIndexInfo.EMPTY, new LinkedHashMap<>(), ImmutableList.of(), ImmutableBitSet.of(), Collections.emptySet());
        }
    }

    /**
     * The result set is read by JDBC column number: 4 COLUMN_NAME, 5 DATA_TYPE, 6 TYPE_NAME, 7
     * COLUMN_SIZE, 9 DECIMAL_DIGITS, 11 NULLABLE, 17 ORDINAL_POSITION. NULLABLE != 0 treats
     * "unknown" as nullable. A repeated name keeps its first insertion position but takes the last
     * row's values.
     */
    private LinkedHashMap<String, ColumnMetadata> getColumns(String catalogName, String schemaName, String tableName, DatabaseMetaData metaData) {
        LinkedHashMap<String, ColumnMetadata> columns = new LinkedHashMap<>();
            try (ResultSet resultSet = metaData.getColumns(catalogName, schemaName, tableName, null)) {
                while (resultSet.next()) {
                    columns.put(
                            resultSet.getString(4),
                            new ColumnMetadata(
                                    resultSet.getString(4),
                                    resultSet.getInt(5),
                                    resultSet.getString(6),
                                    resultSet.getInt(7),
                                    resultSet.getInt(9),
                                    resultSet.getInt(11) != 0,
                                    resultSet.getInt(17)
                            )
                    );
                }
                return columns;
            } catch (SQLException e) {
                throw new DrasatorException("Exception reading column metadata for '"+ QualifiedTableName.qualify(catalogName, schemaName, tableName)+"'", e);
            }
    }

    public @Nonnull Set<QualifiedTableName> getTables(CatalogSchema catalogSchema) {
        String catalog = catalogSchema.getCatalog();
        String schema = catalogSchema.getSchema();
        try (Connection connection = mConnectionSource.get()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet resultSet = metaData.getTables(catalog, schema, null, null)) {
                ImmutableSet.Builder<QualifiedTableName> builder = ImmutableSet.builder();
                while (resultSet.next()) {
                    String catalogName = resultSet.getString(1);
                    // Rows with a null catalog or schema inherit the requested value, which may
                    // itself be null.
                    catalogName = catalogName == null ? catalog : catalogName;

                    String schemaName = resultSet.getString(2);
                    schemaName = schemaName == null ? schema : schemaName;

                    String tableName = resultSet.getString(3);
                    String tableTypeName = resultSet.getString(4);
                    // A type like "BASE TABLE" becomes "BASE_TABLE" to match Calcite's TableType
                    // constant names. OTHER is the fallback for unmatched names.
                    String normalizedTableTypeName = tableTypeName == null ? null : tableTypeName.toUpperCase().replace(' ', '_');
                    Schema.TableType tableType = Util.enumVal(Schema.TableType.OTHER, normalizedTableTypeName);
                    if (tableType == Schema.TableType.OTHER && normalizedTableTypeName != null) {
                        // Log? throw?
                    }
                    builder.add(new QualifiedTableName(tableType, catalogName, schemaName, tableName));
                }
                ImmutableSet<QualifiedTableName> tables = builder.build();
                if (tables.isEmpty()) {
                    LOGGER.warn("No tables returned for '{}' for datasource '{}'.", catalogSchema, mDataSourceName);
                }
                return tables;
            }
        } catch (SQLException e) {
            // The message prints "null" for an absent catalog or schema.
            throw new RuntimeException("Exception while reading tables from '"+catalog+"."+schema+"' for data source "+mDataSourceName+": "+e.getMessage(), e);
        }
    }

    /** Returns a list of bit sets representing preferred unique columns. Empty bit sets are not included. */
    private static List<ImmutableBitSet> getUniqueColBitSets(String tableName, Collection<? extends Collection<String>> values, Map<String, ColumnMetadata> columns) {
        // A set that names any column missing from the table is dropped whole, because a partial
        // set may not be unique. Bits are zero-based, so ordinal position 3 sets bit 2.
        List<ImmutableBitSet> uniqueColBitSets = new ArrayList<>();
        // Replace the column names with column indices compatible with Calcite's ImmutableBitSet
        for (Collection<String> uniqueColSet : values) {
            ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
            for (String colInIndex : uniqueColSet) {
                ColumnMetadata columnMetadata = columns.get(colInIndex);
                if (columnMetadata == null) {
                    LOGGER.warn("Ignoring index specification which includes (generated?) column not found in the table: " + tableName + "." + colInIndex);
                    builder = ImmutableBitSet.builder();
                    break;
                }
                builder.set(columnMetadata.getOrdinalPosition() - 1);
            }

            if (!builder.isEmpty()) {
                uniqueColBitSets.add(builder.build());
            }
        }
        return uniqueColBitSets;
    }

    /*
    1. TABLE_CAT String => table catalog (may be null)
    2. TABLE_SCHEM String => table schema (may be null)
    3. TABLE_NAME String => table name
    4. COLUMN_NAME String => column name
    5. KEY_SEQ short => sequence number within primary key( a value of 1 represents the first column of the primary key, a value of 2 would represent the second column within the primary key).
    6. PK_NAME String => primary key name (may be null)
     */
    private static ImmutableBitSet getPrimaryKey(ResultSet pkRs, Map<String, ColumnMetadata> columns) throws SQLException {
        try {
            ImmutableBitSet.Builder pk = ImmutableBitSet.builder();
            while (pkRs.next()) {
                // Every primary-key column must be present in columns. The bit is the ordinal
                // position minus one.
                pk.set(-1 + columns.get(pkRs.getString("COLUMN_NAME")).getOrdinalPosition());
            }
            return pk.build();
        } finally {
            // The result set is closed here even though it was opened by the caller.
            pkRs.close();
        }
    }

    /*
    1.  PKTABLE_CAT String => primary key table catalog (may be null)
    2.  PKTABLE_SCHEM String => primary key table schema (may be null)
    3.  PKTABLE_NAME String => primary key table name
    4.  PKCOLUMN_NAME String => primary key column name
    5.  FKTABLE_CAT String => foreign key table catalog (may be null) being exported (may be null)
    6.  FKTABLE_SCHEM String => foreign key table schema (may be null) being exported (may be null)
    7. FKTABLE_NAME String => foreign key table name being exported
    8. FKCOLUMN_NAME String => foreign key column name being exported
    9. KEY_SEQ short => sequence number within foreign key( a value of 1 represents the first column of the foreign key, a value of 2 would represent the second column within the foreign key).
    10. UPDATE_RULE short => What happens to foreign key when primary is updated:
	    * importedNoAction - do not allow update of primary key if it has been imported
	    * importedKeyCascade - change imported key to agree with primary key update
	    * importedKeySetNull - change imported key to NULL if its primary key has been updated
	    * importedKeySetDefault - change imported key to default values if its primary key has been updated
	    * importedKeyRestrict - same as importedKeyNoAction (for ODBC 2.x compatibility)
     11. DELETE_RULE short => What happens to the foreign key when primary is deleted.
	    * importedKeyNoAction - do not allow delete of primary key if it has been imported
	    * importedKeyCascade - delete rows that import a deleted key
	    * importedKeySetNull - change imported key to NULL if its primary key has been deleted
	    * importedKeyRestrict - same as importedKeyNoAction (for ODBC 2.x compatibility)
	    * importedKeySetDefault - change imported key to default if its primary key has been deleted
     12. FK_NAME String => foreign key name (may be null)
     13. PK_NAME String => primary key name (may be null)
     14. DEFERRABILITY short => can the evaluation of foreign key constraints be deferred until commit
	    * importedKeyInitiallyDeferred - see SQL92 for definition
	    * importedKeyInitiallyImmediate - see SQL92 for definition
	    * importedKeyNotDeferrable - see SQL92 for definition
     */
    private static Collection<ForeignKey> getForeignKeys(ResultSet fkRs, String defaultCatalogName) throws SQLException {
        try {
            // We use a map with FK name (FK_NAME as dictionary key).
            // FK_NAME may be null in which case we generate one in-line
            // The foreign key's seen indexes are used to detect a key sequence that was already seen.
            Map<String, ForeignKey> fks = new HashMap<>();
            while (fkRs.next()) {
                // Assumes we are grouping by table.
                String table = fkRs.getString("FKTABLE_NAME");

                String fkName = fkRs.getString("FK_NAME");
                // Each row with a null FK_NAME gets its own random name. An unnamed multi-column
                // key is therefore split into one key per column.
                fkName = fkName == null ? Strings2.getRandomString(8) : fkName;
                ForeignKey fk = fks.get(fkName);
                int keySeq = fkRs.getInt("KEY_SEQ");
                // A KEY_SEQ already seen under this name means a second key shares the name. That
                // row starts a new key under a random name, which is the name the warning prints.
                if (fk != null && fk.seenIndexes.contains(keySeq)) {
                    fk = null;
                    fkName = Strings2.getRandomString(8);
                    LOGGER.warn("Inconsistent foreign key description. Cannot add to FK " + fkName + " for seq " + keySeq + " in table " + table + ". Use `drasator-admin virtual source_metadata` to show the foreign keys on this table. Assuming separate foreign keys.");
                }
                String pkTableName = fkRs.getString("PKTABLE_NAME");
                if (fk == null) {
                    // FIXME: Need to do something with the defaultCatalogName in catalogs that don't have schemas in specifying the foreign table dependency.
                    // Note: Normally would be in schema (e.g. Postgres), but it depends on the database (e.g. MySQL)
                    String catalog = null;
                    // With a schema, the catalog comes from the row, or defaultCatalogName if the
                    // row has none. Without a schema, the row's catalog fills the schema slot and
                    // the catalog stays null.
                    String schema = fkRs.getString("PKTABLE_SCHEM");
                    if (schema == null) {
                        schema = fkRs.getString("PKTABLE_CAT"); // Assume a catalog without schemas?
                    } else {
                        catalog = fkRs.getString("PKTABLE_CAT");
                        catalog = catalog == null ? defaultCatalogName : catalog;
                    }
                    fk = new ForeignKey(QualifiedTableName.names(catalog, schema, pkTableName));
                    fks.put(fkName, fk);
                }
                // Rows whose parent table differs from the key's first parent table are dropped.
                // The comparison ignores case.
                if (!Util.last(fk.parentTable).equalsIgnoreCase(pkTableName)) {
                    // TODO: When an error, move the bad ref to ignored.
                    LOGGER.warn("Inconsistent foreign key names. Declared key named " + fkName + "  on table " + table + " refers to " + Util.last(fk.parentTable) + " and " + pkTableName + ". Ignoring the latter.");
                    continue;
                }
                // Recording keySeq lets later rows be checked for repeats.
                fk.addRef(fkRs.getString("FKCOLUMN_NAME"), fkRs.getString("PKCOLUMN_NAME"), keySeq);
            }

            // The order of the keys follows HashMap iteration and is not stable.
            return fks.values();
        } finally {
            fkRs.close();
        }
    }

    /**
     * TODO: Move this function as another function in ColumnProjections class?
     * @param connection JDBC connection
     * @param catalogName catalog name
     * @param schemaName schema name
     * @param tableName name of the table
     * @param columns JDBC columns
     * @param dialect Vega SQL dialect
     * @return Database index metadata
     * @throws SQLException when a sql error occurs
     */
    public static JdbcTableIndexInfo getTableIndexInfo(Connection connection, String catalogName, String schemaName, String tableName, LinkedHashMap<String, ColumnMetadata> columns, VegaSqlDialect dialect) throws SQLException {
        // The row count comes from the tableIndexStatistic row when the driver returns one.
        // Otherwise it is the largest unique-index cardinality. For example, a unique index with
        // cardinality 1000 and no statistic row gives 1000.
        double nonIndexCount = 0;
        Double rowCount = Double.NaN;

        DatabaseMetaData metaData = connection.getMetaData();
        Map<String, Set<String>> indexCols = new HashMap<>();
        Map<String, JdbcIndex.JdbcIndexBuilder> indexBuilders = new HashMap<>();
        Set<String> skippedIndexes = new HashSet<>();
        // unique=false requests all indexes, and approximate=true lets the driver return cached
        // statistics.
        try (ResultSet indexInfo = metaData.getIndexInfo(catalogName, schemaName, tableName, false, true)) {
            while (indexInfo.next()) {
                if (indexInfo.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                    rowCount = indexInfo.getDouble("CARDINALITY");
                } else {
                    String indexName = indexInfo.getString("INDEX_NAME");
                    String columnName = indexInfo.getString("COLUMN_NAME");
                    String indexType = indexInfo.getString("TYPE");
                    boolean unique = !indexInfo.getBoolean("NON_UNIQUE");
                    // Positions are stored zero-based, so ORDINAL_POSITION 1 becomes 0.
                    int ordinalPosition = indexInfo.getInt("ORDINAL_POSITION") - 1; // Index ordinal positions are 1 based
                    double cardinality = indexInfo.getDouble("CARDINALITY"); // call to indexInfo.wasNull() if necessary
                    JdbcIndex.JdbcIndexBuilder jdbcIndexBuilder = indexBuilders.computeIfAbsent(indexName, k -> {
                        var indexBuilder = new JdbcIndex.JdbcIndexBuilder(indexName, indexType, unique);
                        indexBuilder.supportsMultiColumnIndexCardinality(dialect.supportMultiColumnIndexCardinality());
                        return indexBuilder;
                    });
                    // An index with a column not found in columns (e.g. an expression) is skipped
                    // whole.
                    ColumnMetadata indexedColumn = columns.get(columnName);
                    if (indexedColumn != null) {
                        jdbcIndexBuilder.addColumn(new JdbcIndexColumn(indexedColumn.getOrdinalPosition() - 1, cardinality, ordinalPosition));
                    } else {
                        LOGGER.debug("Index {} on {} includes a column not found in the table: {}", indexName, tableName, columnName);
                        skippedIndexes.add(indexName);
                    }
                    if (unique) {
                        Set<String> cols = indexCols.computeIfAbsent(indexName, k -> new HashSet<>());
                        cols.add(columnName);
                        if (cardinality > nonIndexCount) {
                            nonIndexCount = cardinality;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // For Trino, failures are swallowed and whatever was collected before the failure is
            // kept. Every other platform rethrows.
            if (dialect.getDb() != DatabasePlatform.TRINO) {
                throw ex;
            }
            LOGGER.debug(String.format("Unable to retrieve index data. Indexes=%s", indexCols), ex);
        }

        // Primary-key columns are used only when no unique index was found. They are stored under
        // the name "pk".
        if (indexCols.isEmpty()) {
            // Try primary key data
            try (ResultSet pkCols = metaData.getPrimaryKeys(catalogName, schemaName, tableName)) {
                Set<String> keySet = new HashSet<>();
                while (pkCols.next()) {
                    String colName = pkCols.getString("COLUMN_NAME");
                    keySet.add(colName);
                }
                if (!keySet.isEmpty()) {
                    indexCols.put("pk", keySet);
                }
            } catch (Exception ex) {
                LOGGER.info(String.format("Unable to retrieve primary key data. Indexes=%s", indexCols), ex);
            }
        }

        // A nonIndexCount of 0 means no unique cardinality was seen, so the row count stays NaN.
        if (rowCount.isNaN() && nonIndexCount != 0) {
            rowCount = nonIndexCount;
        }

        indexBuilders.keySet().removeAll(skippedIndexes);
        return new JdbcTableIndexInfo(rowCount, indexCols.values(), indexBuilders.values().stream().map(builder -> builder.build()).collect(Collectors.toList()));
    }
}
