/*
 * Creates Cassandra virtual graphs. For a data source, it registers the keyspace as a
 * CassandraSchema under a new Calcite root and makes it the default schema, with the Cassandra
 * dialect's parser settings. It then parses or generates the mappings against that schema and
 * writes their namespaces into the options. Finally it bundles metadata, config, strategy and a
 * predicate index into a CassandraVirtualGraph. That graph translates queries with a Cassandra
 * translator and runs each query through CqlExecutor, which converts the plan to CQL, runs it
 * asynchronously on the session and filters the rows when the result is read.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.CalciteVirtualGraph;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.LocalJoinUnionVirtualTranslator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.Sms2MappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsMappings;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import com.datastax.driver.core.ResultSetFuture;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.inject.google.inject.Inject;

/**
 * Makes virtual graphs over a Cassandra keyspace: the keyspace's tables form the Calcite schema
 * the mappings read (or are generated from), and queries run as CQL on the data source's session.
 *
 * @see CassandraDataSource
 */
public class CassandraVirtualGraphFactory extends AbstractVirtualGraphFactory {

    /**
     * The type name given to the metadata and returned by getTypeName.
     */
    public static final String CASSANDRA_VG_TYPE_NAME = "Cassandra";

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/cassandraVirtualGraph/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "CassandraVirtualGraph");
    }

    /**
     * Builds its own data source factory instead of receiving one through injection.
     */
    @VisibleForTesting
    public CassandraVirtualGraphFactory() {
        this(new CassandraDataSource.CassandraDataSourceFactory());
    }

    @Inject
    public CassandraVirtualGraphFactory(CassandraDataSource.CassandraDataSourceFactory dataSourceFactory) {
        super(dataSourceFactory);
    }

    @Override
    public String getTypeName() {
        return CASSANDRA_VG_TYPE_NAME;
    }

    @Override
    public boolean canCreate(Properties options) {
        // Options are recognised as Cassandra options by the contact point key alone.
        return options.containsKey("cassandra.contact.point");
    }

    @Override
    public boolean canCreate(DataSource dataSource) {
        return dataSource instanceof CassandraDataSource;
    }

    @Override
    protected Class<? extends DataSource> getDataSourceClass() {
        return CassandraDataSource.class;
    }

    @Override
    public CassandraVirtualGraph create(String name, Properties options, String mappings) {
        DataSource ds = mDataSourceFactory.create(name, options, false);
        // The general create is called with "*" as the database, and its result is cast to the
        // Cassandra graph type that createInternal returns.
        return (CassandraVirtualGraph) create(name, ds, "*", options, mappings);
    }

    @Override
    protected CassandraVirtualGraph createInternal(String name, DataSource dataSource, String database, Properties options, String mappings, boolean upgraded) {
        // Only a CassandraDataSource is expected here, as canCreate and getDataSourceClass
        // declare; any other kind fails the cast.
        final CassandraDataSource aDataSource = (CassandraDataSource) dataSource;

        // the keyspace is the default schema, so mappings name its tables without qualification
        final SchemaPlus aRootSchema = Frameworks.createRootSchema(true);
        // The unique key sets from the data source's options are handed to the schema together
        // with the session and keyspace name.
        aRootSchema.add(aDataSource.getKeyspaceName(), new CassandraSchema(aDataSource.getCassandraSession(), aDataSource.getKeyspaceName(),
                                                                         DataSourceOptions.getUniqueKeySets(aDataSource.getOptions())));
        // Starts from the Calcite defaults and uses the Cassandra dialect's parser config, so
        // mapping SQL is parsed under its rules.
        final FrameworkConfig aFrameworkConfig = Calcite.getConfigBuilderWithDefaults()
                                                        .parserConfig(VegaCassandraDialect.INSTANCE.getParserConfig().build())
                                                        .defaultSchema(aRootSchema.getSubSchema(aDataSource.getKeyspaceName()))
                                                        .build();

        final BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> aCqToSimpleRelQueryStrategy =
                // no not-null filters in the query (CQL has none): the executor drops rows with nulls in assured fields
                (rbc, cq) -> LocalJoinUnionVirtualTranslator.cqToSimpleRelQuery(rbc, cq, false);
        // The same config and strategy go into this builder context and into the graph, so mapping
        // parsing and query translation see one schema.
        final RelBuilderContext aRelBldCtx = new RelBuilderContext(aFrameworkConfig, VegaCassandraDialect.INSTANCE, aCqToSimpleRelQueryStrategy);

        // Gives the namespaces found or made, plus the triples maps. The namespaces are written
        // back into the options before the metadata is built, so the stored options carry them.
        final Pair<Namespaces, Set<TriplesMap>> aParseResult = RdbmsMappings.parseOrGenerateMappings(aRelBldCtx, aRootSchema, options, mappings);
        VirtualGraphOptions.setNamespacesOption(options, aParseResult.first());
        final Set<TriplesMap> aTriplesMaps = aParseResult.second();

        // The batch size comes from the data source's options, not from the graph's options.
        final VirtualGraphMetadata aMetadata = new VirtualGraphMetadata(name, database, options, mappings, aTriplesMaps, CASSANDRA_VG_TYPE_NAME,
                                                                        VegaCassandraDialect.INSTANCE,
                                                                        DataSourceOptions.getBatchSize(dataSource.getOptions()), upgraded);
        // The predicate index is built over the same triples maps that the metadata holds.
        return new CassandraVirtualGraph(aDataSource, aMetadata, aFrameworkConfig, aCqToSimpleRelQueryStrategy,
                                         new MappedPredicateIndex(aTriplesMaps, true));
    }

    @Override
    public IRI loadsEntitiesOfType() {
        return Vocab.TYPE;
    }

    /**
     * A virtual graph over a Cassandra keyspace.
     */
    public static class CassandraVirtualGraph extends CalciteVirtualGraph<CassandraDataSource> {

        CassandraVirtualGraph(CassandraDataSource dataSource, VirtualGraphMetadata metadata, FrameworkConfig frameworkConfig,
                              BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy,
                              MappedPredicateIndex mappedPredicateIndex) {
            // Each graph gets its own CqlExecutor, bound to the data source.
            super(dataSource, metadata, frameworkConfig, cqToSimpleRelQueryStrategy, mappedPredicateIndex, new CqlExecutor(dataSource));
        }

        @Override
        public String getVirtualGraphType() {
            // Reports the dialect's database name rather than CASSANDRA_VG_TYPE_NAME.
            return VegaCassandraDialect.DB.toString();
        }

        @Override
        protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
            // A new translator on each call, sharing the graph's predicate index, metadata and
            // executor, with silent passed through.
            return new CassandraVirtualTranslator(relBldCtx, mMappedPredicateIndex, getMetadata(), mRelExecutor, silent);
        }

        /**
         * A blank line separates the prefixes from the mappings only when there is at least one
         * prefix. Each triples map is serialized by a CQL mapping serializer with the same
         * namespaces.
         */
        @Override
        public String getMappingsSms2(Namespaces namespaces) {
            // Prefix lines are sorted so output is stable; mappings are separated by ";" lines.
            return namespaces.stream()
                             .map(p -> String.format("PREFIX %s: <%s>\n", p.prefix(), p.iri()))
                             .sorted()
                             .collect(Collectors.joining())
                   + (namespaces.iterator().hasNext() ? "\n" : "")
                   + getMetadata().getTriplesMaps().stream()
                                  .map(triplesMap -> new CqlMappingSerializer(triplesMap, namespaces))
                                  .map(Sms2MappingSerializer::serialize)
                                  .collect(Collectors.joining("\n;\n\n"));
        }

        @Override
        public IRI getType() {
            return Vocab.TYPE;
        }
    }

    /**
     * Runs a query as one CQL statement on the data source's session.
     */
    private static class CqlExecutor implements RelExecutor {

        private final CassandraDataSource mDataSource;

        CqlExecutor(final CassandraDataSource theDataSource) {
            mDataSource = theDataSource;
        }

        @Override
        public String explain(final RelQuery theQuery) {
            // Converts the plan just as execute does, without running it, so the explained CQL
            // matches the statement that is sent.
            return new RelToCqlConverter(true).convert(theQuery.getRelNode());
        }

        @Override
        public ExecutingQuery execute(final RelQuery theQuery) {
            final String aCql = new RelToCqlConverter(true).convert(theQuery.getRelNode());
            // The statement starts running here, before any result is requested.
            final ResultSetFuture aFuture = mDataSource.getCassandraSession().executeAsync(aCql);
            return new ExecutingQuery() {
                @Override
                public RelResult getResult() {
                    // getUninterruptibly waits for the statement while ignoring thread interrupts,
                    // and a failed statement surfaces here rather than in execute.
                    return new CassandraQueryResult(new CassandraNullFieldFilter(theQuery.getAssuredVars(),
                                                                                 theQuery.getVarInfo().getVarBindings(),
                                                                                 aFuture.getUninterruptibly()));
                }

                @Override
                public void cancel(final String theCause) {
                    // Cancels the pending statement's future, interrupting it if it is running.
                    aFuture.cancel(true);
                }
            };
        }
    }
}
