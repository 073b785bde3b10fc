/*
 * Builds SQL-backed virtual graphs from JDBC data sources. createInternal gets a Calcite
 * FrameworkConfig and a root schema that mirrors the source's schemas from config(). It wraps them
 * in a RelBuilderContext, parses or generates the triples maps, writes the resulting namespaces
 * back into the caller's options, and assembles an RdbmsVirtualGraph from a predicate index and
 * metadata. create(name, options, mappings) first builds the data source through the injected
 * factory and then hands it to the inherited create.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.CqToRelNode;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.calcite.FastCastExecutor;
import com.selrobex.drasator.virtual.vega.calcite.VegaJdbcSchema;
import com.selrobex.drasator.virtual.vega.calcite.VegaParentSchema;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.CatalogSchema;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.rel.type.RelDataTypeSystemImpl;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Inject;

public class RdbmsVirtualGraphFactory extends AbstractVirtualGraphFactory {

    /**
     * Type name returned by getTypeName and also recorded in every VirtualGraphMetadata built
     * here.
     */
    public static final String SQL_VG_TYPE_NAME = "Sql";

    public RdbmsVirtualGraphFactory() {
        // Without injection a fresh JdbcDataSourceFactory is used; the injected constructor lets
        // the container supply it instead.
        this(new JdbcDataSource.JdbcDataSourceFactory());
    }

    @Inject
    public RdbmsVirtualGraphFactory(JdbcDataSource.JdbcDataSourceFactory dataSourceFactory) {
        super(dataSourceFactory);
    }

    @Override
    public String getTypeName() {
        return SQL_VG_TYPE_NAME;
    }

    @Override
    public boolean canCreate(Properties options) {
        // Only the presence of the "jdbc.url" key is checked; its value is not validated here.
        return options.containsKey("jdbc.url");
    }

    @Override
    public boolean canCreate(DataSource dataSource) {
        return dataSource instanceof JdbcDataSource;
    }

    @Override
    protected Class<? extends DataSource> getDataSourceClass() {
        return JdbcDataSource.class;
    }

    @Override
    protected RdbmsVirtualGraph createInternal(String theName, DataSource theDataSource, String theDatabase, Properties theOptions, String theMappings, boolean theUpgraded) {
        // Any DataSource other than a JdbcDataSource fails here with a ClassCastException.
        final JdbcDataSource jdbcDataSource = (JdbcDataSource) theDataSource;

        final VegaSqlDialect dialect = jdbcDataSource.getDialect();
        LOGGER.debug("dialect: {}", dialect.getDb());
        Pair<FrameworkConfig, SchemaPlus> calciteConfig = config(jdbcDataSource, theOptions);

        // The same strategy instance goes to both the RelBuilderContext and the virtual graph, so
        // both translate conjunctive queries through CqToRelNode in the same way.
        BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy = (rbc, cq) -> new CqToRelNode(rbc, cq).build();

        RelBuilderContext relBldCtx = new RelBuilderContext(calciteConfig.first, dialect, cqToSimpleRelQueryStrategy);

        // Mappings are parsed against the root schema from config, so table references in them
        // resolve to the schemas registered there.
        Pair<Namespaces, Set<TriplesMap>> parseResult = RdbmsMappings.parseOrGenerateMappings(relBldCtx, calciteConfig.second, theOptions, theMappings);

        // This mutates the caller's options, and it must come before the metadata is built so that
        // the stored options include the namespaces.
        VirtualGraphOptions.setNamespacesOption(theOptions, parseResult.first());
        Set<TriplesMap> triplesMaps = parseResult.second();

        MappedPredicateIndex mappedPredicateIndex = new MappedPredicateIndex(triplesMaps, true);
        // The batch size comes from the data source's own options, not from theOptions.
        final VirtualGraphMetadata metadata = new VirtualGraphMetadata(theName, theDatabase, theOptions, theMappings, triplesMaps, SQL_VG_TYPE_NAME, dialect,
                DataSourceOptions.getBatchSize(theDataSource.getOptions()), theUpgraded);
        return new RdbmsVirtualGraph(jdbcDataSource, calciteConfig.first, mappedPredicateIndex, cqToSimpleRelQueryStrategy, metadata);
    }

    @Override
    public RdbmsVirtualGraph create(String theName, Properties theOptions, String theMappingContent) {
        // The cast below assumes the inherited create returns the RdbmsVirtualGraph built by
        // createInternal.
        DataSource ds = mDataSourceFactory.create(theName, theOptions, false);

        return (RdbmsVirtualGraph) create(theName, ds, theOptions, theMappingContent);
    }

    public Pair<FrameworkConfig, SchemaPlus> config(Properties theOptions) {
        // A data source named "test" is built only to derive a configuration when the caller has
        // none.
        JdbcDataSource dataSource = (JdbcDataSource)mDataSourceFactory.create("test", theOptions, false);
        return config(dataSource, theOptions);
    }

    public Pair<FrameworkConfig, SchemaPlus> config(JdbcDataSource dataSource, Properties options) {
        CatalogSchema defaultCatalogSchema = dataSource.getDefaultSchema();
        VegaSqlDialect dialect = dataSource.getDialect();

        // The false argument creates the root without Calcite's metadata schema, so only the data
        // source's schemas appear under it.
        SchemaPlus rootSchema = Frameworks.createRootSchema(false);
        // First register all schemas with a single level name directly under the root
        dataSource.getSchemas().stream().filter(cs -> cs.names().size() == 1).forEach(
            schema -> rootSchema.add(schema.names().get(0), VegaJdbcSchema.create(rootSchema, schema, dataSource))
        );
        // group schemas by their parent/catalog
        final Map<String, List<CatalogSchema>> schemasByCatalog = dataSource.getSchemas()
            .stream().filter(cs -> cs.names().size() > 1).collect(Collectors.groupingBy(CatalogSchema::getCatalog));
        // foreach catalog add it to the root schema, and then add the child schemas to it
        schemasByCatalog.keySet().forEach(catalog -> {
            // A schema whose name has several parts is grouped by getCatalog() and added by
            // getSchema() under a VegaParentSchema for its catalog. One-part names were already
            // added directly under the root above.
            VegaParentSchema schemaForCatalog = new VegaParentSchema();
            rootSchema.add(catalog, schemaForCatalog);
            // Children are added through the SchemaPlus registered in the root, so they can be
            // resolved by walking down from the root schema.
            SchemaPlus catalogPlus = rootSchema.getSubSchema(catalog);

            final List<CatalogSchema> catalogSchemas = schemasByCatalog.get(catalog);
            catalogSchemas.forEach(
                    cs -> catalogPlus.add(cs.getSchema(), VegaJdbcSchema.create(catalogPlus, cs, dataSource))
            );
        });

        // The "sql.functions" option replaces the shared default operator table with one built
        // from that property's value.
        SqlOperatorTable opTbl = VegaSqlOperatorTable.INSTANCE;
        if (options.containsKey("sql.functions")){
            opTbl = new VegaSqlOperatorTable(options.getProperty("sql.functions"));
        }

        // Case sensitivity is taken from the dialect's parser config so validation matches
        // parsing. The type system is named by class here and passed as an instance below, and
        // both use ConvertRaggedUnionTypeSystem.
        CalciteConnectionConfigImpl calciteConnConfig = new CalciteConnectionConfigImpl(new Properties())
            .set(CalciteConnectionProperty.TYPE_SYSTEM, ConvertRaggedUnionTypeSystem.class.getName())
            .set(CalciteConnectionProperty.CASE_SENSITIVE,"" + dialect.getParserConfig().build().caseSensitive());

        // The default schema is looked up from the default catalog schema's name parts, so
        // unqualified table names in SQL resolve there.
        FrameworkConfig config = Calcite.getConfigBuilderWithDefaults()
            .convertletTable(RdbmsConvertletTable.convertletTable())
            .context(Contexts.of(new FastCastExecutor(), calciteConnConfig))
            .parserConfig(Calcite.buildParserConfig(dialect.getParserConfig(), options))
            .defaultSchema(Calcite.getSchema(rootSchema, defaultCatalogSchema.names()))
            .operatorTable(opTbl)
            .typeSystem(new ConvertRaggedUnionTypeSystem())
            .build();
        // The root schema is returned along with the config because mapping parsing needs it to
        // resolve tables.
        return Pair.create(config, rootSchema);
    }

    @Override
    public IRI loadsEntitiesOfType() {
        return Vocab.TYPE;
    }

    /**
     * TYPE sits directly under the registry namespace, while NAME sits under the RDBMS-specific
     * namespace NS.
     */
    public static class Vocab {
      public static final String NS = "http://system.drasator.com/registry/rdbmsVirtualGraph/";
      public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "RdbmsVirtualGraph");
      public static final IRI NAME = Values.iri(NS, "name");
    }

    /**
     * With ragged-union conversion on, Calcite types a UNION of CHAR(1) 'a' and CHAR(3) 'abc' as
     * VARCHAR(3) instead of CHAR(3), so 'a' is not padded with trailing spaces.
     */
    public static class ConvertRaggedUnionTypeSystem extends RelDataTypeSystemImpl {
        @Override
        public boolean shouldConvertRaggedUnionTypesToVarying() {
            return true;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsVirtualGraphFactory.class);
}
