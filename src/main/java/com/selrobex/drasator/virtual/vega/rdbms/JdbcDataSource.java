/*
 * Wraps an RdbmsDataSource together with a SQL dialect and a table-metadata cache. It exposes
 * table lookup, metadata and count refreshes, passthrough SELECT queries and RDF serialization.
 * The nested factory builds instances either from options, by connecting and detecting the
 * dialect, or from RDF written by toRdf. If setup fails and unavailability is allowed, or safe
 * mode is on, it returns an unavailable instance whose dialect, data source and cache are null.
 * createQuery parses SQL through Calcite, rewrites LIMIT/OFFSET when the dialect needs it,
 * regenerates SQL in that dialect and hands it to a JdbcQuery on a passthrough connection.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.JdbcOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.CqToRelNode;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.UncheckedSqlException;
import com.selrobex.drasator.virtual.vega.calcite.RelSqlParser;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.CatalogSchema;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcSourceMetadataCache;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.name.Named;

public class JdbcDataSource extends AbstractDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcDataSource.class);

    /**
     * Null for instances built by createUnavailable, which is why toRdf and toString check it.
     */
    private final VegaSqlDialect mDialect;

    private final Properties mOptions;

    /**
     * Null for unavailable instances; close checks for that before closing it.
     */
    private final RdbmsDataSource mDataSource;

    /**
     * Not final because replaceMetadata swaps in a whole new cache; refreshMetadata and
     * refreshCounts update the current one in place. Null for unavailable instances, hence the
     * null checks in the catalog and schema getters.
     */
    private JdbcSourceMetadataCache mJdbcSourceMetadataCache;

    private JdbcDataSource(final String name,
                           final VegaSqlDialect dialect,
                           final Properties options,
                           @Nonnull final RdbmsDataSource ds,
                           final boolean sharable,
                           final boolean available) {
        // The cache validates against the database unless the skip-validation option is set;
        // instances built this way are never marked upgraded.
        this(name, dialect, options, ds, sharable, available, false,
             new JdbcSourceMetadataCache(name, ds, options, dialect, !JdbcOptions.isSkipValidation(options)));
    }

    private JdbcDataSource(final String name,
                           final VegaSqlDialect dialect,
                           final Properties options,
                           final RdbmsDataSource ds,
                           final boolean sharable,
                           final boolean available,
                           final boolean upgraded,
                           final JdbcSourceMetadataCache jdbcSourceMetadataCache) {
        super(name, options, sharable, available, upgraded);

        mDialect = dialect;
        mOptions = options;
        mDataSource = ds;
        mJdbcSourceMetadataCache = jdbcSourceMetadataCache;
    }

    private static VegaSqlDialect createDialect(final Properties options, final RdbmsDataSource rdbmsDataSource) {
        // A stored-principal connection is opened even when the dialect comes from the options,
        // and try-with-resources closes it either way.
        try (final Connection connection = rdbmsDataSource.getStoredPrincipalConnection()) {
            if (options.containsKey("sql.dialect")) {
                // The "sql.dialect" value must exactly match a DatabasePlatform constant name,
                // otherwise valueOf throws IllegalArgumentException.
                return VegaSqlDialect.create(DatabasePlatform.valueOf(options.getProperty("sql.dialect")), Integer.MAX_VALUE);
            }
            else {
                return VegaSqlDialect.create(connection);
            }
        }
        catch (SQLException e) {
            // Rethrown unchecked so the factory's RuntimeException handler can close the data
            // source and, if allowed, fall back to an unavailable instance.
            throw new UncheckedSqlException(e);
        }
    }

    public static String prettyPrint(final Collection<Statement> statements) {

        // Renders Turtle with the prefixes from Vocab.NAMESPACES, so registry IRIs print in short
        // form.
        return RDFWriters.toString(statements, RDFFormats.PRETTY_TURTLE, Vocab.NAMESPACES);

    }

    @Override
    public Properties getOptions() {
        return mOptions;
    }

    @Override
    public Set<Statement> getMetadata() {
        // Uses the entity name as the metadata subject, the same subject replaceMetadata reads
        // from, whereas toRdf links metadata under iriForMetadata(mName).
        return mJdbcSourceMetadataCache.toRdf(getEntityName());
    }

    @Override
    public Set<QualifiedTableName> getTables() {
        return mJdbcSourceMetadataCache.getAllTables();
    }

    @Override
    public boolean refreshMetadata(final String tableName) {
        // Null means refresh everything: re-list tables in every schema, then refresh metadata for
        // each cached table. The result is true if any table reported a change.
        if (tableName == null) {
            mJdbcSourceMetadataCache.refreshTables(getSchemas());
            boolean updated = false;
            for (final QualifiedTableName cachedTableName : mJdbcSourceMetadataCache.getCachedTables()) {
                // The non-short-circuit |= keeps refreshing the remaining tables after the first
                // one reports a change.
                updated |= mJdbcSourceMetadataCache.refreshMetadata(cachedTableName);
            }
            return updated;
        }
        else {
            // Example: "ORDERS" was last seen in schema S1. S1 is re-listed first; if ORDERS is
            // gone, S2 and S3 are re-listed, and if it now appears in S2, the S2 table's metadata
            // is refreshed.
            Optional<QualifiedTableName> qualifiedTableName = getKnownTable(tableName);
            if (qualifiedTableName.isPresent()) {
                final CatalogSchema priorSchema = qualifiedTableName.get().getCatalogSchema();
                final Set<CatalogSchema> priorSchemaAsSet = Collections.singleton(priorSchema);
                // Refresh only the schema the table was last seen in first
                mJdbcSourceMetadataCache.refreshTables(priorSchemaAsSet);
                // The lookup is repeated because refreshing S1 may have dropped the table or moved
                // it to another schema.
                qualifiedTableName = getKnownTable(tableName);
                if (qualifiedTableName.isEmpty()) {
                    // Sets.difference is a live view, so only schemas other than the one already
                    // refreshed get re-listed.
                    final Set<CatalogSchema> remainingSchemas = Sets.difference(getSchemas(), priorSchemaAsSet);
                    if (remainingSchemas.isEmpty() == false) {
                        LOGGER.warn("Requested table '{}' no longer in schema '{}'. Refreshing remaining schemas.", tableName, priorSchema);
                        mJdbcSourceMetadataCache.refreshTables(remainingSchemas);
                    }
                }
            }
            else {
                // An unknown table may have been created since the last listing, so every schema
                // is re-listed before giving up.
                LOGGER.warn("Requested table '{}' not found. Refreshing all known schemas.", tableName);
                mJdbcSourceMetadataCache.refreshTables(getSchemas());
            }
            // Returns false if the table is still not found after the re-listing.
            return getKnownTable(tableName).map(mJdbcSourceMetadataCache::refreshMetadata).orElse(false);
        }
    }

    @Override
    public boolean refreshCounts(@Nullable final String tableName) {
        // Unlike refreshMetadata, this never re-lists tables; it only refreshes index information
        // for tables already in the cache.
        if (tableName == null) {
            boolean updated = false;

            for (final QualifiedTableName cachedTableName : mJdbcSourceMetadataCache.getCachedTables()) {
                updated |= mJdbcSourceMetadataCache.refreshTableIndexInfo(cachedTableName);
            }

            return updated;
        }
        else {
            // Only fully cached tables qualify here, so a table that is listed but not cached
            // yields false.
            return getFullyCachedTable(tableName).map(mJdbcSourceMetadataCache::refreshTableIndexInfo).orElse(false);
        }
    }

    /**
     * Searches table listings in every schema, including the default one. The first match in
     * stream order wins; Sets.union iterates the default schema first, so an unqualified name
     * resolves there before any other schema.
     */
    private Optional<QualifiedTableName> getKnownTable(final String tableName) {
        return getSchemas().stream()
                           .flatMap(schema -> mJdbcSourceMetadataCache.getTables(schema).stream())
                           .filter(qtn -> tableNamesMatch(tableName, qtn))
                           .findFirst();
    }

    /**
     * Matches only against the cache's set of cached tables, not against every listed table.
     */
    private Optional<QualifiedTableName> getFullyCachedTable(final String tableName) {
        return mJdbcSourceMetadataCache.getCachedTables()
                                       .stream()
                                       .filter(qtn -> tableNamesMatch(tableName, qtn))
                                       .findFirst();
    }

    /**
     * Case-sensitive match against three forms: the full qualify() string, a bare table name (only
     * when the table is in the default schema), or "schema.table". Example: ORDERS in non-default
     * schema SALES matches "SALES.ORDERS" but not "ORDERS".
     */
    private boolean tableNamesMatch(final String tableName, final QualifiedTableName qualifiedTableName) {
        if (qualifiedTableName.qualify().equals(tableName)) {
            return true;
        }
        else if (Objects.equals(getDefaultSchema(), qualifiedTableName.getCatalogSchema())
                 && qualifiedTableName.getTableName().equals(tableName)) {
            return true;
        }
        else if (qualifiedTableName.getSchemaName() != null) {
            return (qualifiedTableName.getSchemaName() + '.' + qualifiedTableName.getTableName()).equals(tableName);
        }

        return false;
    }

    @Override
    public void replaceMetadata(final Collection<Statement> statements) {
        // Rebuilds the cache from the supplied statements under the entity name, the same subject
        // getMetadata writes.
        mJdbcSourceMetadataCache = JdbcSourceMetadataCache.fromRdf(mDataSource, mOptions, mDialect, getEntityName(), StatementsIndex.of(statements),
                                                                   true);
    }

    @Override
    public void testInternal() {
        mDataSource.validate();
    }

    @Override
    public JdbcQuery createQuery(final String queryString, final Properties options) {
        // Per-query options are added last, so on equal keys they override the source's options.
        final Properties mergedOptions = new Properties();
        mergedOptions.putAll(mOptions);
        mergedOptions.putAll(options);
        final RdbmsVirtualGraphFactory factory = new RdbmsVirtualGraphFactory();
        final Pair<FrameworkConfig, SchemaPlus> calciteConfig = factory.config(this, mergedOptions);
        final RelBuilderContext relBldCtx = new RelBuilderContext(calciteConfig.first, getDialect(),
                                                                 (rbc, cq) -> new CqToRelNode(rbc, cq).build());
        // Only SELECT statements (with or without ORDER BY/LIMIT) pass. isSelect turns syntax
        // errors into UnsupportedOperationException before any conversion happens.
        if (!isSelect(relBldCtx, queryString))
            throw new UnsupportedOperationException("Unsupported SQL statement. Only SELECT statements are supported for data source queries.");
        final RelSqlParser parser = new RelSqlParser(relBldCtx);
        RelNode relNode = parser.parseToRelNode(queryString);
        // Limits are rewritten before SQL generation so the generated text uses the dialect's
        // manual form where needed.
        relNode = rewriteLimits(relBldCtx, relNode);
        // The regenerated SQL, not the caller's string, is what runs on the database.
        final String cleanSql = getDialect().generateSql(relNode, VirtualGraphOptions.isCharsetHandling(mergedOptions));
        // The connection passes to the JdbcQuery, which closes it through the result's cleanup or
        // when execute fails.
        final Connection conn = getPassthroughConnection();
        return new JdbcQuery(conn, cleanSql, mDialect);
    }

    private RelNode rewriteLimits(final RelBuilderContext relBldCtx, final RelNode relNode) {
        // The rewrite applies only when the dialect needs a manual limit or offset, or has a
        // default limit for offset-only queries; -1 means it has no such default.
        if (mDialect.requiresManualLimit() || mDialect.requiresManualOffset() || mDialect.defaultLimitToUseWithOffset() != -1l) {
            return relNode.accept(new RelShuttleImpl() {
                @Override
                public RelNode visit(LogicalSort sort) {
                    // Offset and fetch are assumed to be literals, as the casts require; a missing
                    // offset becomes 0.
                    final Integer offset = sort.offset == null ? 0 : ((RexLiteral) sort.offset).getValueAs(Integer.class);
                    // A missing fetch takes the dialect's default limit when an offset exists, and
                    // -1 (no limit) otherwise. Example: OFFSET 10 with no FETCH and a default of
                    // 1000 gives fetch 1000, offset 10.
                    final Integer fetch = sort.fetch != null ? ((RexLiteral) sort.fetch).getValueAs(Integer.class) : sort.offset != null && mDialect.defaultLimitToUseWithOffset() != -1L ? mDialect.defaultLimitToUseWithOffset() : -1;
                    assert (fetch != null && offset != null);
                    // A Sort with no collation only carries the limit, so its input is used
                    // directly; otherwise the ordering is rebuilt without the limit.
                    final RelNode sorted = sort.collation.getFieldCollations().isEmpty() ?
                            sort.getInput() :
                            relBldCtx.mRelBuilder.push(sort.getInput()).sort(sort.collation).build();
                    // Example: fetch -1 and offset 0 on a manual-limit dialect takes the else
                    // branch, where RelBuilder.limit treats a negative fetch as no limit.
                    if (fetch > 0 && mDialect.requiresManualLimit()
                            || offset != 0 && mDialect.requiresManualOffset()) {
                        return ManualLimitTranslator.translateRelNode(relBldCtx, sorted, fetch, offset);
                    } else {
                        return relBldCtx.mRelBuilder.push(sorted).limit(offset, fetch).build();
                    }
                }
            });
        }
        return relNode;
    }

    /**
     * Parses with a fresh Calcite planner only to inspect the top node. A query with ORDER BY or
     * LIMIT parses to SqlOrderBy rather than SqlSelect, so both are accepted; a statement like
     * INSERT returns false.
     */
    private boolean isSelect(RelBuilderContext relBuilderContext, String query) {
        boolean result = false;
        final FrameworkConfig config = relBuilderContext.getConfig();
        final Planner aPlanner = Frameworks.getPlanner(config);
        try {
            SqlNode aQuery = aPlanner.parse(query);
            if (aQuery instanceof SqlSelect || aQuery instanceof SqlOrderBy) {
                result = true;
            }
        } catch (SqlParseException theE) {
            // Parser errors become UnsupportedOperationException carrying the parser's message.
            throw new UnsupportedOperationException("Invalid SQL syntax found. " + theE.getMessage());
        }
        return result;
    }

    public Connection getPassthroughConnection() {
        return mDataSource.getPassthroughConnection();
    }

    @Override
    public <T> T getConnection(final Class<T> clazz) {
        // Throws ClassCastException if the stored-principal connection is not an instance of
        // clazz.
        return clazz.cast(mDataSource.getStoredPrincipalConnection());
    }

    @Override
    public void close()
            throws Exception {
        // The base close runs first; the data source is absent for unavailable instances, hence
        // the null check.
        super.close();
        if (mDataSource != null) {
            mDataSource.close();
        }
    }

    /**
     * Emits base entity triples, a dialect block only when a dialect exists, and a metadata link
     * always. Cache triples are added only when a cache exists, so an unavailable source carries
     * the link without metadata. The factory's fromRdf reads the dialect and metadata back through
     * these links.
     */
    @Override
    public Set<Statement> toRdf() {
        final Set<Statement> statements = new HashSet<>();

        final IRI subject = getEntityName();

        addRdf(statements);

        if (mDialect != null) {
            final IRI dialectIri = Vocab.iriForDialect(mName);

            ToRdf.add(statements, subject, Vocab.DIALECT, dialectIri);

            statements.addAll(mDialect.toRdf(dialectIri));
        }

        final IRI metadataIri = Vocab.iriForMetadata(mName);

        ToRdf.add(statements, subject, Vocab.METADATA, metadataIri);

        if (mJdbcSourceMetadataCache != null) {
            statements.addAll(mJdbcSourceMetadataCache.toRdf(metadataIri));
        }

        return statements;

    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }

    @Override
    public VegaSqlDialect getDialect() {
        return mDialect;
    }

    public String getDefaultCatalog() {
        return mJdbcSourceMetadataCache == null ? null : mJdbcSourceMetadataCache.getDefaultCatalog();
    }

    public Set<String> getCatalogs() {
        return mJdbcSourceMetadataCache == null ? null : mJdbcSourceMetadataCache.getAllCatalogs();
    }

    public CatalogSchema getDefaultSchema() {
        return mJdbcSourceMetadataCache == null ? null : mJdbcSourceMetadataCache.getDefaultSchema();
    }

    public Set<CatalogSchema> getSchemas() {
        // The default schema is unioned in because the cache's schema set is kept separately from
        // it; the union is a view that iterates the default schema first.
        return mJdbcSourceMetadataCache == null ? null : Sets.union(Collections.singleton(mJdbcSourceMetadataCache.getDefaultSchema()),
                                                                    mJdbcSourceMetadataCache.getSchemas());
    }

    public Collection<QualifiedTableName> getTables(final CatalogSchema catalogSchema) {
        // No null check, unlike the getters above, so this needs a cache to be present.
        return mJdbcSourceMetadataCache.getTables(catalogSchema);
    }

    @Override
    public JdbcTableMetadata getTableMetadata(QualifiedTableName qualifiedTableName) {
        return mJdbcSourceMetadataCache.getTableMetadata(qualifiedTableName);
    }

    @Override
    public String toString() {
        // Available sources are prefixed with the database name from the dialect.
        return (mAvailable ? mDialect.getDb().toString() : "Unavailable")
               + " JdbcDataSource: "
               + new DataSourceInfo(getEntityName(), mSharable, mAvailable, mDialect != null ? mDialect.getDb().toString() : "Unavailable").toString();
    }

    /**
     * RDF vocabulary for serializing JDBC data sources; NAMESPACES supplies the prefixes used by
     * prettyPrint.
     */
    public static class Vocab {

        public static final String NS = "http://system.drasator.com/registry/jdbcDataSource/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "JdbcDataSource");

        public static final IRI DIALECT = Values.iri(NS, "dialect");

        public static final IRI METADATA = Values.iri(NS, "metadata");

        public static final NamespacesImpl NAMESPACES = new NamespacesImpl()
            .add(Namespaces.EXTENDED)
            .add(Values.namespace("reg", "http://system.drasator.com/registry/"))
            .add(Values.namespace("md", "http://system.drasator.com/registry/metadata/"))
            .add(Values.namespace("ds", "http://system.drasator.com/registry/dataSource/"))
            .add(Values.namespace("dialect", "http://system.drasator.com/registry/dataSource/dialect/"))
            .add(Values.namespace("sdialect", "http://system.drasator.com/registry/vegaSqlDialect/"))
            .add(Values.namespace("sqlcase", "http://system.drasator.com/registry/vegaSqlDialect/casing/"))
            .add(Values.namespace("sqldb", "http://system.drasator.com/registry/vegaSqlDialect/db/"))
            .add(Values.namespace("sqlnullc", "http://system.drasator.com/registry/vegaSqlDialect/nullCollation/"))
            .add(Values.namespace("sqldbprd", "http://system.drasator.com/registry/vegaSqlDialect/databaseProduct/"))
            .add(Values.namespace("jdbcds", JdbcDataSource.Vocab.NS))
            .add(Values.namespace("qt", "http://system.drasator.com/registry/jdbcDataSource/table/"))
            .add(Values.namespace("qtdef", "http://system.drasator.com/registry/jdbcDataSource/table/table#"))
            .add(Values.namespace("jdbcmd", "http://system.drasator.com/registry/jdbcDataSourceMetadata/"))
            .add(Values.namespace("tblmd", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/"))
            .add(Values.namespace("tbldef", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/table#"))
            .add(Values.namespace("tbl", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/table/"))
            .add(Values.namespace("tbltype", "http://system.drasator.com/registry/jdbcDataSource/table/tableType/"))
            .add(Values.namespace("coldef", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/column#"))
            .add(Values.namespace("col", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/column/"));

        public static IRI iriForDialect(final String name) {
            return Values.iri("http://system.drasator.com/registry/dataSource/dialect/", name);
        }

        public static IRI iriForMetadata(final String name) {
            return Values.iri("http://system.drasator.com/registry/metadata/", name);
        }

    }

    /**
     * Builds JdbcDataSource instances either from connection options or from registry RDF, falling
     * back to unavailable instances where allowed.
     */
    public static class JdbcDataSourceFactory implements DataSourceFactory {

        private final Provider<Kernel> mKernelProvider;

        @Nullable
        private final PasswordFile mPwdFile;

        private final CdataLicense mCdataLicense;

        /**
         * Bound to the "vg.safe.mode" setting; when true, fromRdf loads every source as
         * unavailable without connecting.
         */
        private final boolean mForceUnavailable;

        /**
         * Default (empty) constructor for testing
         */
        @VisibleForTesting
        public JdbcDataSourceFactory() {
            mKernelProvider = null;
            mPwdFile = null;
            mCdataLicense = null;
            mForceUnavailable = false;
        }

        @Inject
        public JdbcDataSourceFactory(Provider<Kernel> kernelProvider,
                                     @Named(value = "service.pwdfile") PasswordFile thePwdFile,
                                     CdataLicense theCdataLicense,
                                     @Named(value = "vg.safe.mode") Boolean forceUnavailable) {
            mKernelProvider = kernelProvider;
            mPwdFile = thePwdFile;
            mCdataLicense = theCdataLicense;
            mForceUnavailable = forceUnavailable;
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return Vocab.TYPE;
        }

        @Override
        public boolean canCreate(final Properties options) {
            // Any options containing "jdbc.url" are accepted, whatever their other contents.
            return options.containsKey("jdbc.url");
        }

        @Override
        public JdbcDataSource create(final String name,
                                               final Properties options,
                                               final boolean sharable) {
            // Kept outside the try so a data source opened before a later failure, such as in
            // dialect detection or cache building, can be closed.
            RdbmsDataSource ds = null;
            try {
                ds = createRdbmsDataSource(options);
                return create(name, options, ds, sharable);
            }
            catch (RuntimeException e) {
                if (ds != null) {
                    try {
                        ds.close();
                    }
                    catch (Exception e1) {
                        // A close failure is attached to the original exception rather than
                        // replacing it.
                        e.addSuppressed(e1);
                    }
                }

                // With the allow-unavailable option, the failure is logged and an unavailable
                // instance is returned instead of being thrown.
                if (VirtualGraphOptions.isAllowUnavailable(options)) {
                    return createUnavailable(new Prototype(name, sharable, false, options), e);
                }
                else {
                    throw e;
                }
            }
        }

        public static JdbcDataSource createUnavailable(Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize data source " + prototype.name + ". Marking unavailable.", e);
            // Builds an instance with available false and null dialect, data source and cache,
            // keeping the prototype's upgraded flag.
            return new JdbcDataSource(prototype.name, null, prototype.options, null, prototype.sharable, false, prototype.upgraded, null);
        }

        private JdbcDataSource create(final String name,
                                               final Properties options,
                                               final RdbmsDataSource ds,
                                               final boolean sharable) {

            // The dialect is resolved before the constructor, which then builds and validates the
            // metadata cache.
            return new JdbcDataSource(name, createDialect(options, ds), options, ds, sharable, true);
        }

        private RdbmsDataSource createRdbmsDataSource(final Properties options) {
            try {
                // The license key sits in the options only while the data source is created. The
                // finally block removes it, so it does not remain in the options object that the
                // source later keeps and returns from getOptions.
                if (mCdataLicense != null) {
                    mCdataLicense.addLicenseKey(options);
                }
                return RdbmsDataSource.create(mKernelProvider, options, mPwdFile);
            }
            finally {
                CdataLicense.removeLicenseKey(options);
            }
        }

        @Override
        public JdbcDataSource fromRdf(IRI entityName,
                                                StatementsIndex statements,
                                                Set<ToRdf> deps) {

            // JDBC sources declare no dependencies, so a non-empty set is rejected.
            Preconditions.checkArgument(deps.isEmpty());

            final Prototype prototype = Prototype.fromRdf(entityName, statements);

            if (mForceUnavailable) {
                return createUnavailable(prototype, new DrasatorException("Safe mode disables virtual data-source"));
            }

            // A source stored as unavailable has no dialect or metadata to read, so creation is
            // retried from its options; it may again return an unavailable instance.
            if (!prototype.available) {
                return create(prototype.name, prototype.options, prototype.sharable);
            }

            final IRI dialectIri = statements.lookupIri(entityName, Vocab.DIALECT);

            // The dialect is read from stored RDF rather than detected from a connection.
            final VegaSqlDialect dialect = VegaSqlDialect.Loader.fromRdf(dialectIri, statements);

            final IRI metadataIri = statements.lookupIri(entityName, Vocab.METADATA);

            // Unlike the constructor call below, failures while creating the data source or
            // reading cached metadata propagate to the caller.
            final RdbmsDataSource ds = createRdbmsDataSource(prototype.options);

            final JdbcSourceMetadataCache jdbcSourceMetadataCache = JdbcSourceMetadataCache.fromRdf(ds, prototype.options, dialect,
                                                                                                    metadataIri, statements, false);

            try {
                return new JdbcDataSource(prototype.name, dialect, prototype.options, ds, prototype.sharable, true,
                                                   prototype.upgraded || jdbcSourceMetadataCache.isUpgraded(), jdbcSourceMetadataCache);
            }
            catch (RuntimeException e) {
                return createUnavailable(prototype, e);
            }
        }
    }
}
