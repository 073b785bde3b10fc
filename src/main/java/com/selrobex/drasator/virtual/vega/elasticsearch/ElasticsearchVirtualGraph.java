/*
 * Wraps an Elasticsearch data source as a Calcite-based virtual graph whose queries run through an
 * ElasticsearchRelExecutor and are built by ElasticsearchVirtualTranslator. Construction checks
 * every triples map up front. Each map's query is bound to numbered variables for its subject and
 * for each predicate and object pair. The resulting relational tree is then run through
 * RelToEsQueryConverter. Any runtime failure in that conversion aborts construction with an
 * IllegalArgumentException naming the mapping. Exporting mappings in SMS2 form is not supported.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.virtual.vega.CalciteVirtualGraph;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.RelToEsQueryConverter;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;

import java.util.Set;
import java.util.function.BiFunction;

import org.apache.calcite.tools.FrameworkConfig;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * A Vega Elasticsearch virtual graph
 * 
 * @see ElasticsearchDataSource 
 * @see ElasticsearchVirtualGraphFactory
 */
@SuppressWarnings("Duplicates")
public class ElasticsearchVirtualGraph extends CalciteVirtualGraph<ElasticsearchDataSource> {

    /**
     * Computed once at class load from the dialect's database value, so every instance reports the
     * same type string.
     */
    private static final String VIRTUAL_GRAPH_TYPE = VegaElasticsearchDialect.INSTANCE.getDb().toString();

    public ElasticsearchVirtualGraph(ElasticsearchDataSource dataSource, VirtualGraphMetadata metadata, FrameworkConfig frameworkConfig,
                                     BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy,
                                     MappedPredicateIndex mappedPredicateIndex) {
        // Each graph gets its own new ElasticsearchRelExecutor, which the base class holds and
        // newVirtualTranslator later hands to every translator.
        super(dataSource, metadata, frameworkConfig, cqToSimpleRelQueryStrategy, mappedPredicateIndex, new ElasticsearchRelExecutor());
        // Validation happens here, so a mapping that cannot become an Elasticsearch query fails
        // graph creation rather than a later query.
        validateTranslatable(metadata.getTriplesMaps());
    }

    @Override
    public String getVirtualGraphType() {
        return VIRTUAL_GRAPH_TYPE;
    }

    @Override
    protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
        // A new translator is built for each builder context, sharing this graph's predicate
        // index, metadata and executor.
        return new ElasticsearchVirtualTranslator(relBldCtx, mMappedPredicateIndex, getMetadata(), mRelExecutor, silent);
    }

    @Override
    public String getMappingsSms2(Namespaces namespaces) {
        // Always throws, so no SMS2 text can be produced for this graph type.
        throw new UnsupportedOperationException();
    }

    private void validateTranslatable(Set<TriplesMap> triplesMaps) {
        triplesMaps.forEach(triplesMap -> {
            // The counter is per triples map, so numbering restarts at zero for each mapping. The
            // subject takes 0 and each predicate/object entry takes the next two; with two entries
            // that gives predicate 1, object 2, predicate 3, object 4.
            MutableInt varNum = new MutableInt(0);
            RelQuery query = (RelQuery) triplesMap.getQuery()
                                       .bind(varNum.getAndIncrement(), triplesMap.getSubjectMap(), true, SimpleVarInfo.VarPosition.SUBJECT)
                                       .get();
            // Folds every predicate/object entry onto the query built so far, binding the
            // predicate and then the object. The shared counter relies on the entries being
            // processed one after another.
            query = triplesMap.getPredicateObjectMaps()
                              .entries().stream()
                              .reduce(query, (q, e) -> (RelQuery) ((RelQuery) q.bind(varNum.getAndIncrement(), e.getKey(), true, SimpleVarInfo.VarPosition.PREDICATE)
                                                           .get())
                                                           .bind(varNum.getAndIncrement(), e.getValue(), true, SimpleVarInfo.VarPosition.OBJECT)
                                                           .get(), Functional.throwingCombiner());
            try {
                // The converted query is discarded; only whether conversion throws matters.
                new RelToEsQueryConverter().convert(query.getRelNode());
            } catch (RuntimeException e) {
                // The original exception is kept as the cause, so the specific conversion failure
                // stays visible.
                throw new IllegalArgumentException(triplesMap + 
                                                   " mapping is not translatable" +
                                                   " to an Elasticsearch search query", e);
            }
        });
    }

    @Override
    public IRI getType() {
        // This is the same registry IRI the factory returns from loadsEntitiesOfType.
        return ElasticsearchVirtualGraphFactory.Vocab.TYPE;
    }
}
