/*
 * Wires a MongoDB data source into the Calcite-based virtual graph. The constructor hands the
 * superclass a MongoDbRelExecutor over the source's connection. Each translation request gets a
 * MongoDbVirtualTranslator built from the mapped-predicate index, the metadata and that executor.
 * The graph reports the type string "MONGODB" and the IRI defined in the factory's vocabulary.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.virtual.vega.CalciteVirtualGraph;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;

import java.util.function.BiFunction;

import org.apache.calcite.tools.FrameworkConfig;

/**
 * The Calcite-based Virtual Graph that interacts with remote MongoDB instances.
 */
public class MongoDbVirtualGraph extends CalciteVirtualGraph<MongoDbDataSource> {

    private static final String VIRTUAL_GRAPH_TYPE = "MONGODB";

    public MongoDbVirtualGraph(VirtualGraphMetadata metadata, FrameworkConfig frameworkConfig,
                               MappedPredicateIndex mappedPredicateIndex,
                               BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy,
                               MongoDbDataSource dataSource) {
        // The executor receives a supplier rather than a RexBuilder; each call builds a fresh
        // RelBuilderContext from the same config, IRI, dialect and query strategy, then takes its
        // builder's RexBuilder.
        super(dataSource, metadata, frameworkConfig, cqToSimpleRelQueryStrategy, mappedPredicateIndex,
                new MongoDbRelExecutor(metadata.iri(), dataSource.getConnection(),
                        () -> new RelBuilderContext(frameworkConfig, metadata.iri(), metadata.getDialect(),
                                null, null, cqToSimpleRelQueryStrategy, null).mRelBuilder.getRexBuilder()));
    }

    @Override
    public String getMappingsSms2(Namespaces namespaces) {
        return MongoDbMappingSerializer.serialize(getMetadata().getTriplesMaps(), namespaces);
    }

    @Override
    protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
        // Whether the data source supports expressions is read on each call and forwarded to the
        // translator's expression validation.
        return new MongoDbVirtualTranslator(relBldCtx, mMappedPredicateIndex, getMetadata(), mRelExecutor, silent,
                mDataSource.supportsExpr());
    }

    @Override
    public String getVirtualGraphType() {
        return VIRTUAL_GRAPH_TYPE;
    }

    @Override
    public IRI getType() {
        return MongoDbVirtualGraphFactory.Vocab.TYPE;
    }
}
