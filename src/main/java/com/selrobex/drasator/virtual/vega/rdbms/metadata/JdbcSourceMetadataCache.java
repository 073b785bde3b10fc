/*
 * Caches catalog, schema, table-list and per-table metadata for one JDBC data source, filling each
 * piece lazily from a JdbcConnectionMetadataReader and the "sql.*" options on first request.
 * Lookups resolve in a chain: the default catalog feeds the default and configured schemas ("*"
 * entries are expanded through the reader), each schema's table list is read once, and table
 * metadata is read only for tables in that list. The public constructor can check configured
 * catalogs, schemas and unique.key.sets columns up front, failing with IllegalArgumentException.
 * toRdf writes the current cache contents as statements, and fromRdf rebuilds a cache from them,
 * marking it upgraded when the graph is older or lacks fields. If rebuilding fails and
 * preventInvalid is false, fromRdf falls back to a fresh, lazily loaded cache.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.version.Version;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.rdfio.Upgradeable;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsDataSource;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.text.similarity.LevenshteinDistance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Class holding reflected metadata on a JDBC data source.
 */
public class JdbcSourceMetadataCache implements Upgradeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcSourceMetadataCache.class);

    /**
     * Written as the VERSION literal by toRdf; fromRdf marks a cache upgraded when the stored
     * version is missing or lower than this.
     */
    public static final String PERSISTENCE_VERSION_STRING = "11.1.0";
    public static final Version PERSISTENCE_VERSION_VERSION = new Version(PERSISTENCE_VERSION_STRING);

    /**
     * The metadata version with which empty schemas are logged to RDF.  Prior to this version, empty schemas were not
     * recorded in the metadata.
     */
    public static final Version EMPTY_SCHEMA_VERSION = new Version("11.1.0");

    /**
     * Used as the data source name when building catalog, schema and table IRIs, and written as
     * Vocab.NAME.
     */
    private final String mDataSourceName;
    private final Properties mOptions;
    private final VegaSqlDialect mDialect;
    private final boolean mValidate;
    /**
     * Configured extra unique keys per resolved table, each inner set being one key's column
     * names; names that could not be resolved are left out.
     */
    private final Map<QualifiedTableName, Set<Set<String>>> mUniqueKeySets;

    /**
     * Lazily filled by getDefaultCatalog; once resolved, "" means the source has no default
     * catalog, so the lookup is not repeated.
     */
    private String mDefaultCatalog;
    /**
     * Null until getCatalogs runs; fromRdf passes in the set restored from the graph.
     */
    private Set<String> mCatalogs;
    private CatalogSchema mDefaultSchema;
    private Set<CatalogSchema> mSchemas;
    /**
     * Table lists per schema, filled by getTables; a schema counts as loaded only when it has a
     * key here, even if its set is empty.
     */
    private final Map<CatalogSchema, Set<QualifiedTableName>> mTablesBySchema;
    /**
     * Table metadata read so far; entries are added by getTableMetadata and the refresh methods
     * and removed by refreshTables.
     */
    private final Map<QualifiedTableName, JdbcTableMetadata> mTableMetadata = Maps.newHashMap();
    private final JdbcConnectionMetadataReader mConnectionMetadataReader;
    /**
     * Set only by fromRdf when the graph was written in an older form and some values had to be
     * derived again.
     */
    private boolean mUpgraded;

    public JdbcSourceMetadataCache(String dataSourceName, RdbmsDataSource rdbmsDataSource, Properties options, VegaSqlDialect dialect, boolean validate) {
        //XXX remove code duplication with other constructor

        mDataSourceName = dataSourceName;
        mOptions = options;
        mDialect = dialect;
        // The reader gets a supplier of connections rather than one open connection, so it can
        // reconnect on each lookup it makes.
        mConnectionMetadataReader = JdbcConnectionMetadataReader.fromConnection(dataSourceName, rdbmsDataSource::getStoredPrincipalConnection, dialect, options);

        //initialize these lazily via getters
        mTablesBySchema = new HashMap<>();

        // Must run after mTablesBySchema and the dialect are set, since qualifying names calls
        // getTables and reads dialect support. While this runs, mUniqueKeySets is still null, so
        // any getUniqueKeySets call made during validation returns null.
        mUniqueKeySets = qualifyUniqueKeySets(DataSourceOptions.getUniqueKeySets(options), validate);
        mValidate = validate;

        // Runs after the key sets are qualified; both steps may query the database, so a failing
        // check aborts construction.
        if (validate)
            validateCatalogSchema();
    }

    /**
     * Used by fromRdf to restore a cache from stored values; nothing here queries the database and
     * validation is always off.
     */
    private JdbcSourceMetadataCache(String dataSourceName,
                                    JdbcConnectionMetadataReader connectionMetadataReader,
                                    Properties options,
                                    VegaSqlDialect dialect,
                                    String defaultCatalog,
                                    Set<String> catalogs,
                                    CatalogSchema defaultSchema,
                                    Set<CatalogSchema> schemas,
                                    Map<CatalogSchema, Set<QualifiedTableName>> tablesBySchema,
                                    Map<QualifiedTableName, JdbcTableMetadata> tableMetadata,
                                    boolean upgraded) {
        mDataSourceName = dataSourceName;
        mOptions = options;
        mDialect = dialect;
        mConnectionMetadataReader = connectionMetadataReader;

        mDefaultCatalog = defaultCatalog;
        mCatalogs = catalogs;

        mDefaultSchema = defaultSchema;
        mSchemas = schemas;

        // Assigned before the unique key sets are qualified below, because qualifying a table name
        // reads and fills this map through getTables.
        mTablesBySchema = tablesBySchema;

        //unique key sets are copied from the options; there's no point persisting these although perhaps we should
        mUniqueKeySets = qualifyUniqueKeySets(DataSourceOptions.getUniqueKeySets(options), false);
        mValidate = false;

        // Copied into the field's own map so later caching and eviction do not write into the map
        // that was passed in.
        mTableMetadata.putAll(tableMetadata);
        mUpgraded = upgraded;
    }

    /**
     * Returns null when there is no default catalog, e.g. option unset and the reader returning
     * null gives "" internally and null to callers.
     */
    public String getDefaultCatalog() {
        if (mDefaultCatalog == null) {
            // An explicit option wins over the connection's own default catalog; an empty option
            // value counts as unset.
            String catalog = mOptions.getProperty("sql.default.catalog");

            if (catalog == null || catalog.isEmpty())
                catalog = mConnectionMetadataReader.getDefaultCatalog();

            mDefaultCatalog = (catalog == null) ? "" : catalog;
        }

        return mDefaultCatalog.isEmpty() ? null : mDefaultCatalog;
    }

    /**
     * With "sql.catalogs" unset this is an empty set; with e.g. "a, *" the "*" replaces the whole
     * list by every catalog the reader reports, so "a" is not kept separately.
     */
    public Set<String> getCatalogs() {
        if (mCatalogs == null) {
            mCatalogs = getCatalogs(mOptions);

            if (mCatalogs.contains("*"))
                mCatalogs = mConnectionMetadataReader.getCatalogs();
        }

        return mCatalogs;
    }

    private static Set<String> getCatalogs(Properties options) {
        // Splits on commas and trims each entry, so "a, b" yields {"a", "b"}; an absent property
        // yields an empty set.
        return Optional.ofNullable(options.getProperty("sql.catalogs"))
                .map(Splitter.on(",")::split)
                .map(Streams::stream)
                .orElse(Stream.empty())
                .map(String::trim)
                .collect(Collectors.toSet());
    }

    /**
     * Returns a live union view of the default catalog (when there is one) and getCatalogs, so it
     * always reflects the cached values.
     */
    public Set<String> getAllCatalogs() {
        return Sets.union(
            Optional.ofNullable(getDefaultCatalog())
                .map(Collections::singleton)
                .orElse(Collections.emptySet()),
            getCatalogs());
    }

    /**
     * Resolved once and cached; it depends on getDefaultCatalog, so that lookup is forced first.
     */
    public CatalogSchema getDefaultSchema() {
        if (mDefaultSchema == null) {
            mDefaultSchema = getDefaultSchema(getDefaultCatalog());
        }

        return mDefaultSchema;
    }

    private CatalogSchema getDefaultSchema(String defaultCatalog) {
        return getCatalogSchema(defaultCatalog, mOptions, mConnectionMetadataReader);
    }

    /**
     * Static so fromRdf can resolve a default schema before any cache object exists. Without
     * "sql.default.schema" the connection's default schema is used; otherwise the option is parsed
     * against the given default catalog.
     */
    private static CatalogSchema getCatalogSchema(String defaultCatalog, Properties options, JdbcConnectionMetadataReader connectionMetadataReader) {
        String defaultSchemaName = options.getProperty("sql.default.schema");
        CatalogSchema catalogSchema;
        if (defaultSchemaName == null) {
            catalogSchema = connectionMetadataReader.getDefaultSchema();
        } else {
            catalogSchema = CatalogSchema.parse(connectionMetadataReader.getDialect(), defaultCatalog, defaultSchemaName);
        }
        return catalogSchema;
    }

    public Set<CatalogSchema> getSchemas() {
        if (mSchemas == null)
            mSchemas = lookupSchemas();

        return mSchemas;
    }

    /**
     * Expands wildcards in two passes: a "*" catalog is first replaced by every catalog from
     * getAllCatalogs, and then a "*" schema is replaced by every schema the reader lists for that
     * concrete catalog. For example "*.*" with catalogs {a, b} asks the reader for the schemas of
     * a and of b. The catalog pass must come first so that the schema pass never queries catalog
     * "*".
     */
    private Set<CatalogSchema> lookupSchemas() {
        Optional<Set<CatalogSchema>> sqlSchemas = getSqlSchemas(mDialect, mOptions, getDefaultCatalog());

        Set<String> catalogs = getAllCatalogs();

        return sqlSchemas
                .orElse(Collections.emptySet())
                .stream()
                .flatMap(cs -> "*".equals(cs.getCatalog()) ?
                        catalogs
                                .stream()
                                .map(c -> new CatalogSchema(c, cs.getSchema())) :
                        Stream.of(cs))
                .flatMap(cs -> "*".equals(cs.getSchema()) ?
                        mConnectionMetadataReader
                                .getSchemas(cs.getCatalog())
                                .stream() :
                        Stream.of(cs))
                .collect(Collectors.toSet());
    }

    /**
     * Entries are trimmed and parsed with the default catalog, so an entry without a catalog part
     * is placed in that catalog. Returns empty when "sql.schemas" is absent or the parsed set is
     * empty.
     */
    public static Optional<Set<CatalogSchema>> getSqlSchemas(VegaSqlDialect dialect, Properties options, String defaultCatalog) {
        return Optional.ofNullable(options.getProperty("sql.schemas"))
                .map(value ->
                        Streams.stream(Splitter.on(",").split(value))
                                .map(String::trim)
                                .map(schema -> CatalogSchema.parse(dialect, defaultCatalog, schema))
                                .collect(Collectors.toSet()))
                .flatMap(set -> set.isEmpty() ?
                        Optional.empty() :
                        Optional.of(set));
    }

    /**
     * Get the union of the default schema and any schemas that are enumerated for CATALOG.SCHEMA.TABLE notation.
     */
    public Set<CatalogSchema> getAllSchemas() {
        // The default schema is always included, even when "sql.schemas" does not list it.
        return Sets.union(
                Collections.singleton(getDefaultSchema()),
                getSchemas());
    }

    /**
     * Checks only explicitly named catalogs and schemas; wildcard entries are filtered out because
     * they are expanded from the reader's own lists and cannot be missing.
     */
    private void validateCatalogSchema() {
        {
            Optional<String> defaultCatalog = Optional.ofNullable(mOptions.getProperty("sql.default.catalog"));
            // Reads the raw option rather than getCatalogs, so a "*" entry does not trigger a full
            // lookup here.
            Set<String> catalogs = getCatalogs(mOptions).stream().filter(c -> !c.equals("*")).collect(Collectors.toSet());

            //Eagerly load all catalogs to validate them.  Yes, this makes startup slower but it's ultimately worth it--
            //otherwise we may encounter exceptions when extracting metadata much later.  Skip--if performance is important,
            //validation should not be performed.
            if (mValidate && (defaultCatalog.isPresent() || !catalogs.isEmpty())) {
                // Fetched only when there is something to check, because listing catalogs costs a
                // database round trip.
                Set<String> allCatalogs = mConnectionMetadataReader.getCatalogs();

                if (defaultCatalog.isPresent() && ! allCatalogs.contains(defaultCatalog.get())) {
                    throw new IllegalArgumentException("Default catalog not found: " + defaultCatalog.get());
                }

                // Collects every missing name before throwing, e.g. "Catalog not found: x, y",
                // rather than stopping at the first one.
                String missingCatalogs = catalogs.stream()
                        .filter(c -> !allCatalogs.contains(c))
                        .collect(Collectors.joining(", "));
                if (! missingCatalogs.isEmpty())
                    throw new IllegalArgumentException("Catalog not found: " + missingCatalogs);
            }
        }

        Optional<CatalogSchema> defaultSchema = Optional.ofNullable(mOptions.getProperty("sql.default.schema"))
                .map(s -> CatalogSchema.parse(mDialect, getDefaultCatalog(), s));
        // Parsing uses getDefaultCatalog, so this may also trigger the default catalog lookup.
        Set<CatalogSchema> schemas = getSqlSchemas(mDialect, mOptions, getDefaultCatalog())
                .stream()
                .flatMap(Collection::stream)
                .filter(cs -> !"*".equals(cs.getCatalog()))
                .filter(cs -> !"*".equals(cs.getSchema()))
                .collect(Collectors.toSet());


        // The map ensures each catalog's schema list is read from the database at most once,
        // shared by the default schema and any listed schemas in that catalog.
        if (mValidate && (defaultSchema.isPresent() || !schemas.isEmpty())) {
            //We either need to know the Catalog/Schema for the default schema or for additional schemas.
            //Collecting catalogs and schemas to validate into this map (catalog -> list of schemas)
            Map<String, Set<CatalogSchema>> allSchemas = new HashMap<>();

            //Given the catalog for the default schema (if there is one) or an additional schema (if there are any)
            // eagerly load the schemas for this catalog if necessary and add the schemas to the map
            defaultSchema.ifPresent(cs -> allSchemas.put(cs.getCatalog(), mConnectionMetadataReader.getSchemas(cs.getCatalog())));
            // computeIfAbsent skips catalogs already loaded, including the default schema's
            // catalog stored just above.
            schemas.forEach(cs -> allSchemas.computeIfAbsent(cs.getCatalog(), mConnectionMetadataReader::getSchemas));

            if (defaultSchema.isPresent()) {
                CatalogSchema cs = defaultSchema.get();
                // The map has an entry for every catalog checked here, because both loops above
                // fill it before any lookup.
                if (!allSchemas.get(cs.getCatalog()).contains(cs)) {
                    throw new IllegalArgumentException("Default schema not found: " + cs);
                }
            }
            schemas.forEach(cs -> {
                if (!allSchemas.get(cs.getCatalog()).contains(cs)) {
                    throw new IllegalArgumentException("Schema not found: " + cs);
                }
            });
        }
    }

    /**
     * Reads a schema's table list once and keeps it; later calls return the cached set until
     * refreshTables drops it.
     */
    public Collection<QualifiedTableName> getTables(CatalogSchema catalogSchema) {
        Set<QualifiedTableName> tables = mTablesBySchema.get(catalogSchema);

        if (tables == null) {
            tables = mConnectionMetadataReader.getTables(catalogSchema);
            mTablesBySchema.put(catalogSchema, tables);
        }

        return tables;
    }

    /**
     * Loads the table list of every schema in getAllSchemas, then collects into a TreeSet, which
     * sorts by the names' natural order and removes duplicates.
     */
    public Set<QualifiedTableName> getAllTables() {
        return getAllSchemas().stream()
                .map(this::getTables)
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Returns the set of tables with metadata cached (perhaps because there was a mapping with this table).
     */
    public Set<QualifiedTableName> getCachedTables() {
        // Only tables whose metadata was actually read appear here, which is usually fewer than
        // getAllTables returns.
        return Collections.unmodifiableSet(mTableMetadata.keySet());
    }

    /**
     * On a cache miss the table must appear in its schema's table list; an unknown name throws
     * IllegalArgumentException before the reader is asked for metadata. A null result from the
     * reader throws IllegalStateException and nothing is cached.
     */
    public JdbcTableMetadata getTableMetadata(QualifiedTableName qualifiedTableName) {
        JdbcTableMetadata tableMetadata = mTableMetadata.get(qualifiedTableName);

        if (tableMetadata == null) {
            if (! getTables(qualifiedTableName.getCatalogSchema()).contains(qualifiedTableName))
                throw new IllegalArgumentException("Table not found: " + qualifiedTableName);

            // The configured unique key sets for this table are passed in so the reader can add
            // them to the metadata it builds.
            tableMetadata = mConnectionMetadataReader.getTableMetadata(qualifiedTableName, getUniqueKeySets(qualifiedTableName));

            Preconditions.checkState(tableMetadata != null, "No metadata returned for table '%s'.", qualifiedTableName);

            mTableMetadata.put(qualifiedTableName, tableMetadata);
        }

        return tableMetadata;
    }

    /**
     * Converts the option's raw table names into resolved names. When validate is false, names
     * that cannot be resolved are dropped; when it is true, they throw.
     */
    private Map<QualifiedTableName, Set<Set<String>>> qualifyUniqueKeySets(Map<String, Set<Set<String>>> uniqueKeySets, boolean validate) {

        Map<QualifiedTableName, Set<Set<String>>> keySetsByTable = Pair.streamMap(uniqueKeySets)
                .map(Pair.liftOverFirst(unparsedTableName ->
                        qualifyTableName("unique.key.sets data source property", unparsedTableName, validate)))
                .filter(Pair.pairBiPredicate((f, s) -> f.isPresent()))
                .map(Pair.liftOverFirst(Optional::get))
                .collect(Pair.toMap());


        //validate by checking columns.
        if (validate && ! keySetsByTable.isEmpty()) {
            //cache any metadata collected here
            Map<QualifiedTableName, JdbcTableMetadata> cache = new HashMap<>();
            // Metadata read here is kept in a local map only, so each table is read at most once
            // during validation, but the results are not added to mTableMetadata.
            for (Map.Entry<QualifiedTableName, Set<Set<String>>> tableKeySets : keySetsByTable.entrySet()) {
                QualifiedTableName table = tableKeySets.getKey();
                Set<Set<String>> keySets = tableKeySets.getValue();
                for (Set<String> keySet : keySets) {
                    for (String column : keySet) {
                        JdbcTableMetadata tableMetadata = cache.get(table);
                        if (tableMetadata == null) {
                            tableMetadata = mConnectionMetadataReader.getTableMetadata(table, getUniqueKeySets(table));
                            Preconditions.checkArgument(tableMetadata != null, "No metadata returned for table '%s'.", table);
                            cache.put(table, tableMetadata);
                        }

                        // Column names are compared exactly as given, so a column written in a
                        // different case from the reader's names fails the check.
                        Set<String> columns = tableMetadata.getColumns().keySet();
                        if (! columns.contains(column)) {
                            throw new IllegalArgumentException("unique.key.sets property " +
                                    "contains invalid column '" + column + "' for " + table + ". Valid columns: " + columns);
                        }
                    }
                }
            }
        }

        return keySetsByTable;
    }

    /**
     * Splits on dots and fills parts from the right: the last is the table, the one before it is
     * the schema and the first is the catalog, as far as the dialect supports them.
     */
    private Optional<QualifiedTableName> qualifyTableName(String tableSource, String unparsedTableName, boolean validate) {
        String[] names = unparsedTableName.split("\\.");

        // The maximum number of parts, e.g. 3 when catalog and schema are both supported, 2 when
        // only one is, and 1 when neither is.
        int maxElements = (mDialect.supportsCatalog() ? 1 : 0) + (mDialect.supportsSchema() ? 1 : 0) + 1;
        if (names.length > maxElements) {
            if (validate) {
                throw new IllegalArgumentException(tableSource + " has table name with too many elements: " + unparsedTableName);
            } else {
                return Optional.empty();
            }
        }

        // A catalog is taken only when every allowed part is present; e.g. with both supported,
        // "s.t" has no catalog part and uses the default catalog below.
        String catalog;
        if (!mDialect.supportsCatalog())
            catalog = null;
        else if (names.length == maxElements)
            catalog = names[0];
        else
            catalog = null;

        // An explicit catalog must be the default catalog or one listed in "sql.catalogs".
        if (catalog != null && ! getAllCatalogs().contains(catalog)) {
            if (validate) {
                throw new IllegalArgumentException(tableSource + " has table '" + unparsedTableName + "' with not-found catalog '" + catalog + "'");
            } else {
                return Optional.empty();
            }
        }

        // Cases by example with catalog and schema support: "c.s.t" gives (c, s), "s.t" gives
        // (default catalog, s) and "t" gives the default schema. With catalog support only, "c.t"
        // gives (c, null) and "t" gives (default catalog, null).
        CatalogSchema catalogSchema;
        if (catalog != null) {
            // A catalog is set only when the name has all allowed parts, so names[1] is the schema
            // when schemas are supported.
            catalogSchema = new CatalogSchema(catalog, mDialect.supportsSchema() ? names[1] : null);
        } else if (! mDialect.supportsSchema()) {
            catalogSchema = new CatalogSchema(getDefaultCatalog(), null);
        } else if (names.length == 2) {
            catalogSchema = new CatalogSchema(getDefaultCatalog(), names[0]);
        } else {
            catalogSchema = getDefaultSchema();
        }
        // The schema must be the default one or one of the configured schemas, so tables outside
        // those schemas are rejected even if they exist.
        if (! getAllSchemas().contains(catalogSchema)) {
            if (validate) {
                throw new IllegalArgumentException(tableSource + " has table '" + unparsedTableName + "' with not-found schema '" + catalogSchema + "'");
            } else {
                return Optional.empty();
            }
        }

        String table = names[names.length - 1];
        // Loads and caches the schema's table list, so qualifying names also fills
        // mTablesBySchema.
        Collection<QualifiedTableName> tables = getTables(catalogSchema);
        Optional<QualifiedTableName> qualifiedTableName = tables.stream()
                .filter(q -> q.getTableName().equals(table))
                .findFirst();

        // When validate is false, a missing table simply yields an empty result, which the caller
        // drops.
        if (validate && qualifiedTableName.isEmpty()) {
            LevenshteinDistance distance = LevenshteinDistance.getDefaultInstance();
            // Both sides are lowercased so suggestions ignore case, although the lookup above
            // needs an exact match.
            String lower = table.toLowerCase();

            int maxSuggestions = 10;
            // Takes one more match than is shown so the message can tell whether more candidates
            // exist. E.g. with 15 tables, 11 are kept, 10 are listed and ", ..." is added; with 4
            // tables all 4 are listed without it.
            List<Pair<Integer, QualifiedTableName>> matches = tables.stream()
                    .map(q -> Pair.create(distance.apply(q.getTableName().toLowerCase(), lower), q))
                    .sorted(Comparator.comparing(Pair::first))
                    .limit(maxSuggestions + 1)
                    .collect(Collectors.toList());

            String suggestions = "";
            // A schema with no tables gives no matches, and the message then has no suggestion
            // part.
            if (!matches.isEmpty()) {
                List<String> best = matches.stream()
                        .limit(maxSuggestions)
                        .map(Pair::second)
                        .map(q -> QualifiedTableName.qualify(q.names()))
                        .collect(Collectors.toList());
                suggestions = ". Possible suggestions: " + String.join(", ", best);
                if (matches.size() == maxSuggestions + 1) {
                    suggestions += ", ...";
                }
            }

            throw new IllegalArgumentException(tableSource + " has table '" + unparsedTableName + "' that is not found in schema '" + catalogSchema + "'" + suggestions);
        }

        return qualifiedTableName;
    }

    /**
     * Returns null both when no key sets are configured at all and when none are configured for
     * this table; callers pass that null straight to the reader.
     */
    public Set<Set<String>> getUniqueKeySets(QualifiedTableName qualifiedTableName) {
        Set<Set<String>> keySetsForTable;
        if (mUniqueKeySets == null) {
            keySetsForTable = null;
        } else {
            keySetsForTable = mUniqueKeySets.get(qualifiedTableName);
            if (keySetsForTable == null)
                LOGGER.debug("No unique key set additions for " + qualifiedTableName);
            else
                LOGGER.debug("Adding unique key sets for " + qualifiedTableName + ": " + keySetsForTable);
        }
        return keySetsForTable;
    }

    /**
     * Schemas never loaded are simply loaded. For loaded ones the cached entry is removed first,
     * since getTables would otherwise return the old set, and then metadata is evicted for tables
     * missing from the new list. Metadata of tables that still exist is kept as it was.
     */
    public void refreshTables(Iterable<CatalogSchema> catalogSchemas) {
        for (CatalogSchema key : catalogSchemas) {
            Set<QualifiedTableName> oldTables = mTablesBySchema.get(key);
            if (oldTables == null) {
                getTables(key);
            } else {
                mTablesBySchema.remove(key);
                Collection<QualifiedTableName> newTables = getTables(key);
                //get rid of metadata for tables that went missing
                oldTables.stream()
                        .filter(t -> !newTables.contains(t))
                        .forEach(mTableMetadata::remove);
            }
        }
    }

    /**
     * Re-reads metadata without checking the table list and replaces any cached entry. A null
     * result leaves the old entry untouched and returns false.
     */
    public boolean refreshMetadata(QualifiedTableName qualifiedTableName) {
        JdbcTableMetadata newMetadata = mConnectionMetadataReader.getTableMetadata(qualifiedTableName, getUniqueKeySets(qualifiedTableName));
        if (newMetadata != null) {
            if (mTableMetadata.put(qualifiedTableName, newMetadata) == null) {
                LOGGER.debug("Cached metadata for table: {}", qualifiedTableName);
            } else {
                LOGGER.debug("Refreshed metadata for table: {}", qualifiedTableName);
            }
        }
        return newMetadata != null;
    }

    /**
     * An uncached table is loaded in full via getTableMetadata, which throws rather than returning
     * null on failure. A cached one gets only fresh index info: the metadata is re-read without
     * key sets and its index info is combined with the columns, unique column sets, primary and
     * foreign keys already cached.
     */
    public boolean refreshTableIndexInfo(QualifiedTableName qualifiedTableName) {
        JdbcTableMetadata tableMetadata = mTableMetadata.get(qualifiedTableName);
        if (tableMetadata == null) {
            return getTableMetadata(qualifiedTableName) != null;
        }

        JdbcTableIndexInfo newIndexInfo = mConnectionMetadataReader
            .getTableMetadata(qualifiedTableName, null)
            .getIndexInfo();

        JdbcTableMetadata newMetadata = new JdbcTableMetadata(mDataSourceName, qualifiedTableName, newIndexInfo,
                tableMetadata.getColumns(), tableMetadata.getUniqueColBitSets(),
                tableMetadata.getPrimaryKey(), tableMetadata.getForeignKeys());

        mTableMetadata.put(qualifiedTableName, newMetadata);
        return true;
    }

    /**
     * The getters called here load anything still missing before it is written. Only schemas
     * present in mTablesBySchema get a TABLE_COUNT, written even when the count is zero, so
     * fromRdf can tell a loaded empty schema from one never loaded.
     */
    public Set<Statement> toRdf(IRI subject) {
        Set<Statement> statements = Sets.newHashSet();

        ToRdf.add(statements, subject, Vocab.NAME, mDataSourceName);
        ToRdf.add(statements, subject, Vocab.VERSION, Values.literal(PERSISTENCE_VERSION_STRING));

        ToRdf.addNullableObject(statements, subject, Vocab.DEFAULT_CATALOG, getDefaultCatalog());
        getCatalogs().forEach(c -> ToRdf.add(statements, subject, Vocab.CATALOG, c));

        addCatalogSchema(statements, subject, Vocab.DEFAULT_SCHEMA, getDefaultSchema());
        getSchemas().forEach(s -> addCatalogSchema(statements, subject, Vocab.CATALOG_SCHEMA, s));

        for (Map.Entry<CatalogSchema, Set<QualifiedTableName>> entry : mTablesBySchema.entrySet()) {
            CatalogSchema catalogSchema = entry.getKey();
            Set<QualifiedTableName> qualifiedTableNames = entry.getValue();
            ToRdf.add(statements, catalogSchema.iri(mDataSourceName), Vocab.TABLE_COUNT, Values.literal(qualifiedTableNames.size()));
            for (QualifiedTableName table : qualifiedTableNames) {
                IRI tableIri = table.iri(mDataSourceName);
                // Tables are linked to the data source subject rather than to their schema;
                // fromRdf groups them again by each table's own catalog and schema names.
                ToRdf.add(statements, subject, Vocab.TABLE, tableIri);
                statements.addAll(table.toRdf(tableIri));
            }
        }

        // Only metadata actually read is written, so a restored cache has the same cached tables
        // as this one.
        for (JdbcTableMetadata tableMetadata : mTableMetadata.values()) {
            IRI tableMetadataIri = tableMetadata.getEntityName();
            ToRdf.add(statements, subject, Vocab.TABLE_METADATA, tableMetadataIri);
            statements.addAll(tableMetadata.toRdf(tableMetadataIri));
        }

        return statements;
    }

    @Override
    public boolean isUpgraded() {
        return mUpgraded;
    }

    /**
     * Links the subject to the schema's IRI and adds the schema's own statements, which
     * CatalogSchema.fromRdf reads back.
     */
    public void addCatalogSchema(Set<Statement> statements, IRI subject, IRI predicate, CatalogSchema catalogSchema) {
        IRI catalogSchemaIri = catalogSchema.iri(mDataSourceName);
        statements.add(Values.statement(subject, predicate, catalogSchemaIri));
        statements.addAll(catalogSchema.toRdf(catalogSchemaIri));
    }

    /**
     * Rebuilds a cache from a graph written by toRdf. Any value that has to be derived from
     * options or the connection because the graph lacks it, or is in an older form, sets the
     * upgraded flag.
     */
    public static JdbcSourceMetadataCache fromRdf(RdbmsDataSource rdbmsDataSource, Properties options, VegaSqlDialect dialect, IRI subject, StatementsIndex graph, boolean preventInvalid) {
        MutableBoolean upgraded = new MutableBoolean(false);

        // Read outside the try block, so a graph without a name fails here even when
        // preventInvalid is false.
        String name = graph.lookupString(subject, Vocab.NAME);

        String version = graph.lookupNullableString(subject, Vocab.VERSION);
        // A missing version counts as older than any known one, so such a graph is always marked
        // upgraded.
        if (version == null || new Version(version).compareTo(PERSISTENCE_VERSION_VERSION) < 0)
            upgraded.setTrue();

        JdbcConnectionMetadataReader connectionMetadataReader = JdbcConnectionMetadataReader.fromConnection(name,
                rdbmsDataSource::getStoredPrincipalConnection,
                dialect,
                options);

        try {

            String defaultCatalogNullable;
            if (dialect.supportsCatalog()) {
                String cat = graph.lookupNullableString(subject, Vocab.DEFAULT_CATALOG);

                // A stored default catalog is trusted as is; only a missing one is asked of the
                // connection.
                if (cat == null) {
                    //upgrade
                    upgraded.setTrue();
                    cat = connectionMetadataReader.getDefaultCatalog();
                }

                defaultCatalogNullable = cat;
            } else {
                defaultCatalogNullable = null;
            }

            Set<String> catalogs = graph
                .lookupLiterals(subject, Vocab.CATALOG)
                .map(Literal::label)
                .collect(Collectors.toSet());

            // Older graphs had no catalog statements, so the list is rebuilt from "sql.catalogs",
            // without "*" entries.
            if (catalogs.isEmpty() && dialect.supportsCatalog()) {
                //upgrading
                catalogs =  Optional.ofNullable(options.getProperty("sql.catalogs"))
                        .map(value -> Streams.stream(Splitter.on(",").split(value)))
                        .orElse(Stream.empty())
                        .map(String::trim)
                        .filter(c -> !c.equals("*"))
                        .collect(Collectors.toSet());
            }

            CatalogSchema defaultSchema;
            if (dialect.supportsSchema()) {
                defaultSchema = graph
                    .lookupValues(subject, Vocab.DEFAULT_SCHEMA)
                    .findFirst()
                    .map(
                        value -> {
                            // An older form stored the default schema as a literal name, which is
                            // parsed against the default catalog; the current form stores an IRI
                            // with its own statements.
                            if (value instanceof Literal) {

                                //upgrading
                                upgraded.setTrue();

                                return CatalogSchema.parse(dialect, defaultCatalogNullable, ((Literal) value).label());
                            }

                            return CatalogSchema.fromRdf((IRI) value, graph);
                        }
                    ).orElseGet(
                        () -> {
                            //upgrading
                            upgraded.setTrue();

                            // With no stored default schema, it is resolved the same way the live
                            // cache does, from the option or the connection.
                            return getCatalogSchema(defaultCatalogNullable, options, connectionMetadataReader);
                        }
                    );
            } else {
                defaultSchema = null;
            }

            Set<CatalogSchema> schemas = graph
                .lookupIris(subject, Vocab.CATALOG_SCHEMA)
                .map(catalogSchemaIri -> CatalogSchema.fromRdf(catalogSchemaIri, graph))
                .collect(Collectors.toSet());

            // Graphs without schema statements are filled from "sql.schemas"; the cache counts as
            // upgraded only when that yields any schema.
            if (schemas.isEmpty() && dialect.supportsSchema()) {
                //upgrading
                schemas = getSqlSchemas(dialect, options, defaultCatalogNullable).orElse(Collections.emptySet());
                if (! schemas.isEmpty()) {
                    upgraded.setTrue();
                }
            }

            Map<CatalogSchema, Set<QualifiedTableName>> tableMap = new HashMap<>();

            List<QualifiedTableName> tables = graph
                .lookupIris(subject, Vocab.TABLE)
                .map(tableIri -> QualifiedTableName.fromRdf(tableIri, dialect, graph))
                .collect(Collectors.toList());

            // A schema with a TABLE_COUNT statement was loaded when saved, so it gets an empty set
            // first; this keeps schemas with no tables marked as loaded instead of queried again.
            Sets.union(schemas, defaultSchema == null ? Collections.emptySet() : Collections.singleton(defaultSchema))
                .forEach(cs -> graph.lookupLiterals(cs.iri(name), Vocab.TABLE_COUNT).forEach(stmt -> tableMap.put(cs, Sets.newHashSet())));

            // Each table joins the set for its own catalog and schema, creating the entry when the
            // schema was not listed.
            tables
                .forEach(table -> tableMap
                    .computeIfAbsent(new CatalogSchema(table.getCatalogName(), table.getSchemaName()), ignore -> Sets.newHashSet())
                    .add(table));

            // Graphs older than EMPTY_SCHEMA_VERSION did not record empty schemas, so a schema
            // without tables may have been empty or never loaded; those schemas are queried live.
            // Since that version equals the version toRdf writes, graphs written by this code skip
            // this step.
            if (version == null || new Version(version).compareTo(EMPTY_SCHEMA_VERSION) < 0) {
                Sets.union(schemas, defaultSchema == null ? Collections.emptySet() : Collections.singleton(defaultSchema))
                    .forEach(cs -> {
                        if (!tableMap.containsKey(cs)) {
                            tableMap.put(cs, connectionMetadataReader.getTables(cs));
                        }
                    });
            }

            // Keyed by each metadata's table name; two entries for the same table make toMap throw
            // IllegalStateException, which the catch below handles.
            Map<QualifiedTableName, JdbcTableMetadata> tableMetadata = graph
                .lookupIris(subject, Vocab.TABLE_METADATA)
                .map(iri -> JdbcTableMetadata.JdbcTableMetadataLoader.fromRdf(iri, dialect, defaultCatalogNullable, graph))
                .collect(Collectors.toMap(JdbcTableMetadata::getTable, Function.identity()));

            return new JdbcSourceMetadataCache(
                name,
                connectionMetadataReader,
                options,
                dialect,
                defaultCatalogNullable == null ? "" : defaultCatalogNullable,
                catalogs,
                defaultSchema,
                schemas,
                tableMap,
                tableMetadata,
                upgraded.getValue());
        } catch (RuntimeException re) {
            // With preventInvalid set, any failure while rebuilding reaches the caller; otherwise
            // a warning is logged and a fresh cache without validation is returned, which reads
            // everything from the database on demand.
            if (preventInvalid) {
                throw re;
            } else {
                LOGGER.warn("Error restoring metadata cache for data source '{}'. Metadata will be reloaded from backing JDBC data source.", name, re);
                return new JdbcSourceMetadataCache(name, rdbmsDataSource, options, dialect, false);
            }
        }
    }

    /**
     * Reports cached metadata count over the tables listed in loaded schemas, e.g. "3/40 tables
     * cached"; tables in schemas not yet loaded are not counted.
     */
    @Override
    public String toString() {
        int knownCount =
                mTablesBySchema.values().stream()
                        .mapToInt(Collection::size)
                        .sum();

        return mTableMetadata.size() + "/" + knownCount + " tables cached";
    }

    /**
     * Predicate IRIs shared by toRdf and fromRdf; changing any of them stops older graphs from
     * being read back.
     */
    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/jdbcDataSourceMetadata/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "JdbcDataSourceMetadata");
        public static final IRI NAME = Values.iri(NS, "name");
        public static final IRI VERSION = Values.iri(NS, "version");
        public static final IRI DEFAULT_CATALOG= Values.iri(NS, "defaultCatalog");
        public static final IRI CATALOG = Values.iri(NS, "catalog");
        public static final IRI DEFAULT_SCHEMA = Values.iri(NS, "defaultSchema");
        public static final IRI CATALOG_SCHEMA= Values.iri(NS, "catalogSchema");
        public static final IRI TABLE = Values.iri(NS, "table");
        public static final IRI TABLE_COUNT = Values.iri(NS, "tableCount");
        public static final IRI TABLE_METADATA = Values.iri(NS, "tableMetadata");
    }
}
