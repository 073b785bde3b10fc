/*
 * Builds Elasticsearch virtual graphs from connection options or from an existing
 * ElasticsearchDataSource. createInternal first builds a Calcite framework config whose parser
 * follows the Elasticsearch dialect and whose default schema is the data source's "_DEFAULT_"
 * sub-schema. It then parses the supplied mappings, or generates them from the data source's
 * schemas, and writes the resulting namespaces back into the options. Finally it indexes the
 * triples maps and packs everything into metadata for the ElasticsearchVirtualGraph constructor.
 * That constructor receives the same conjunctive-query strategy used by the builder context, so
 * both convert queries the same way.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.Pair;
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
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMapsParser;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.calcite.tools.FrameworkConfig;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.inject.google.inject.Inject;

/**
 * A factory for the Vega Elasticsearch virtual graph.
 * 
 * @see ElasticsearchDataSource 
 * @see ElasticsearchVirtualGraph
 */
public class ElasticsearchVirtualGraphFactory extends AbstractVirtualGraphFactory {
    
    /**
     * Returned by getTypeName and stored in the metadata of every graph this factory builds.
     */
    public static final String ELASTICSEARCH_VG_TYPE_NAME = "Elasticsearch";

    public static class Vocab {
        /**
         * Namespace string for this graph type's registry terms; TYPE below is built from its own
         * base and local name rather than from NS.
         */
        public static final String NS = "http://system.drasator.com/registry/elasticsearchVirtualGraph/";
        /**
         * Used both as each graph's type and as the entity type this factory loads.
         */
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "ElasticsearchVirtualGraph");
    }

    @VisibleForTesting
    public ElasticsearchVirtualGraphFactory() {
        // Builds its own data source factory with the flag false, instead of receiving one through
        // the injected constructor.
        this(new ElasticsearchDataSource.ElasticsearchDataSourceFactory(false));
    }

    @Inject
    public ElasticsearchVirtualGraphFactory(ElasticsearchDataSource.ElasticsearchDataSourceFactory dataSourceFactory) {
        super(dataSourceFactory);
    }

    @Override
    public String getTypeName() {
        return ELASTICSEARCH_VG_TYPE_NAME;
    }

    @Override
    public boolean canCreate(Properties options) {
        // Options count as Elasticsearch ones purely by the presence of the
        // "elasticsearch.rest.urls" key; its value is not checked here.
        return options.containsKey("elasticsearch.rest.urls");
    }

    @Override
    public boolean canCreate(DataSource dataSource) {
        // A null data source fails the instanceof test and gives false.
        return dataSource instanceof ElasticsearchDataSource;
    }

    @Override
    protected Class<? extends DataSource> getDataSourceClass() {
        return ElasticsearchDataSource.class;
    }

    @Override
    public ElasticsearchVirtualGraph create(String name, Properties options, String mappings) {
        // The data source is made from the raw options and then passed, with the same options and
        // mappings, to the overload that takes a DataSource; its result is cast to the
        // Elasticsearch graph type.
        DataSource ds = mDataSourceFactory.create(name, options, false);
        return (ElasticsearchVirtualGraph) create(name, ds, options, mappings);
    }

    @Override
    public ElasticsearchVirtualGraph createInternal(String name, DataSource dataSource, String database, Properties options, String mappings, boolean upgraded) {
        // The cast requires an ElasticsearchDataSource, the same condition canCreate(DataSource)
        // tests; any other type throws ClassCastException.
        ElasticsearchDataSource esDataSource = (ElasticsearchDataSource) dataSource;

        // Unqualified table names resolve against the "_DEFAULT_" sub-schema, and SQL is parsed
        // with the Elasticsearch dialect's parser settings.
        FrameworkConfig frameworkConfig = Calcite.getConfigBuilderWithDefaults()
                .parserConfig(VegaElasticsearchDialect.INSTANCE.getParserConfig().build())
                .defaultSchema(esDataSource.getRootSchema()
                        .getSubSchema("_DEFAULT_"))
                .build();

        // The strategy always passes true to cqToSimpleRelQuery. The same lambda goes to both the
        // builder context and the graph.
        BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy = (rbc, cq) -> LocalJoinUnionVirtualTranslator.cqToSimpleRelQuery(rbc, cq, true);
        RelBuilderContext relBldCtx = new RelBuilderContext(frameworkConfig, VegaElasticsearchDialect.INSTANCE, cqToSimpleRelQueryStrategy);
        // Each call to the supplier makes a fresh parser; percent-encoding follows the graph
        // options.
        Supplier<TriplesMapsParser> triplesMapsParserFactory = () -> new TriplesMapsParser(relBldCtx, VirtualGraphOptions.isPercentEncode(options), false);
        Pair<Namespaces, Set<TriplesMap>> parseResult = ElasticsearchMappings.parseOrGenerateMappings(relBldCtx, esDataSource.getRootSchema(), esDataSource.getSchemas(), options, mappings, triplesMapsParserFactory);
        // This mutates the caller's Properties, and those same options are then stored in the
        // metadata below.
        VirtualGraphOptions.setNamespacesOption(options, parseResult.first());
        Set<TriplesMap> triplesMaps = parseResult.second();
        // The predicate index is built from the same set of triples maps that goes into the
        // metadata.
        MappedPredicateIndex mappedPredicateIndex = new MappedPredicateIndex(triplesMaps, true);
        // The batch size is read from the data source's own options, not from the options passed
        // to this method.
        VirtualGraphMetadata metadata = new VirtualGraphMetadata(name, database, options, mappings, triplesMaps, ELASTICSEARCH_VG_TYPE_NAME, VegaElasticsearchDialect.INSTANCE, DataSourceOptions.getBatchSize(dataSource.getOptions()), upgraded);

        return new ElasticsearchVirtualGraph(esDataSource, metadata, frameworkConfig, cqToSimpleRelQueryStrategy, mappedPredicateIndex);
    }

    @Override
    public IRI loadsEntitiesOfType() {
        return Vocab.TYPE;
    }
}
