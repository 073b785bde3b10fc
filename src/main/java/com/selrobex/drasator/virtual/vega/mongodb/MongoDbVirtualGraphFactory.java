/*
 * Builds MongoDB virtual graphs from configuration, taking data sources from the injected data
 * source factory. createInternal checks for the driver and parses the mappings into namespaces and
 * triples maps. It then assembles metadata, a fresh Calcite framework config and a predicate index
 * into a MongoDbVirtualGraph. The static helpers keep no state and build new objects on each call,
 * so graphs share no Calcite schema.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.LocalJoinUnionVirtualTranslator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;

import shadow.com.google.inject.google.inject.Inject;

/**
 * Creates {@link MongoDbVirtualGraph} objects from provided datasource configuration properties.
 */
public class MongoDbVirtualGraphFactory extends AbstractVirtualGraphFactory {

    /**
     * Type name recorded in each graph's metadata and returned by getTypeName; it differs from the
     * graph's own "MONGODB" type string.
     */
    static final String MONGO_DB_VG_TYPE_NAME = "MongoDB";

    private static final String SCHEMA_NAME = "mongodb";

    public MongoDbVirtualGraphFactory() {
        this(new MongoDbDataSource.MongoDbDataSourceFactory());
    }

    @Inject
    public MongoDbVirtualGraphFactory(MongoDbDataSource.MongoDbDataSourceFactory dataSourceFactory) {
        super(dataSourceFactory);
    }

    /**
     * Builds a context from a new framework config with the MongoDB dialect and the same query
     * strategy that createInternal uses, taking no graph metadata.
     */
    static RelBuilderContext getRelBuilderContext() {
        return new RelBuilderContext(newFrameworkConfig(), VegaMongoDbDialect.INSTANCE, getCqToSimpleRelQueryStrategy());
    }

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/mongoDbVirtualGraph/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "MongoDbVirtualGraph");
    }

    @Override
    public String getTypeName() {
        return MONGO_DB_VG_TYPE_NAME;
    }

    @Override
    public boolean canCreate(Properties options) {
        // Only the presence of the mongodb.uri key decides this; its value is not checked here.
        return options.containsKey("mongodb.uri");
    }

    @Override
    public boolean canCreate(DataSource dataSource) {
        return dataSource instanceof MongoDbDataSource;
    }

    @Override
    protected Class<? extends DataSource> getDataSourceClass() {
        return MongoDbDataSource.class;
    }

    @Override
    public MongoDbVirtualGraph create(String name, Properties options, String mappings) {
        // The data source is created with false as its third argument and the database fixed to
        // "*"; a graph of another type would fail the cast with ClassCastException.
        DataSource ds = mDataSourceFactory.create(name, options, false);
        return (MongoDbVirtualGraph) create(name, ds, "*", options, mappings);
    }

    public static FrameworkConfig newFrameworkConfig() {
        // Each call registers an empty schema named mongodb under a new root and makes it the
        // default, so the config holds no tables of its own.
        SchemaPlus aRootSchema = Frameworks.createRootSchema(true);
        aRootSchema.add(SCHEMA_NAME, new AbstractSchema() {});

        return Calcite.getConfigBuilderWithDefaults()
                .defaultSchema(aRootSchema.getSubSchema(SCHEMA_NAME))
                .build();
    }

    @Override
    public MongoDbVirtualGraph createInternal(String name, DataSource dataSource, String database, Properties options, String mappings, boolean upgraded) {

        // Runs before any parsing, so a missing driver is reported as DrasatorException before the
        // mappings are touched.
        checkDriverPresence();

        MongoDbDataSource mongoDbDataSource = (MongoDbDataSource) dataSource;

        final VegaSqlDialect dialect = VegaMongoDbDialect.INSTANCE;

        final FrameworkConfig frameworkConfig = newFrameworkConfig();

        final RelBuilderContext relBldCtx = new RelBuilderContext(frameworkConfig, dialect, getCqToSimpleRelQueryStrategy());

        Pair<Namespaces, Set<TriplesMap>> parseResult = MongoDbMappingsParser.parseMappings(mongoDbDataSource, relBldCtx, mappings);

        // Namespaces are written into options before those options are handed to the metadata;
        // reordering would pass the metadata options without them.
        VirtualGraphOptions.setNamespacesOption(options, parseResult.first());

        final Set<TriplesMap> triplesMaps = parseResult.second();

        final MappedPredicateIndex aMappedPredicateIndex = new MappedPredicateIndex(triplesMaps, true);

        // The batch size comes from the data source's options, not from the graph options passed
        // in.
        VirtualGraphMetadata metadata = new VirtualGraphMetadata(name, database, options, mappings, triplesMaps,
                MONGO_DB_VG_TYPE_NAME, dialect, DataSourceOptions.getBatchSize(dataSource.getOptions()), upgraded);
        return new MongoDbVirtualGraph(metadata, frameworkConfig, aMappedPredicateIndex, getCqToSimpleRelQueryStrategy(), mongoDbDataSource);
    }

    static BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> getCqToSimpleRelQueryStrategy() {
        // Each call returns a new lambda that delegates to cqToSimpleRelQuery with its flag set to
        // true.
        return (rbc, cq) -> LocalJoinUnionVirtualTranslator.cqToSimpleRelQuery(rbc, cq, true);
    }

    /**
     * Loads a driver class by name and throws DrasatorException when it is absent, instead of
     * failing later with a linkage error.
     */
    static void checkDriverPresence() {
        // Fails early if the MongoDB Java driver is not on the classpath
        try {
            Class.forName("com.mongodb.client.MongoDatabase");
        } catch (ClassNotFoundException theE) {
            throw new DrasatorException("MongoDB Java Driver not found." +
                    " Appropriate jar files should be placed in $DRASATOR_EXT directory before Drasator is started.");
        }
    }

    @Override
    public IRI loadsEntitiesOfType() {
        return Vocab.TYPE;
    }

}
