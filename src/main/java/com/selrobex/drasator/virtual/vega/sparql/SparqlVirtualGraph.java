/*
 * Exposes a named graph on a remote SPARQL endpoint as a virtual graph. The constructor loads the
 * predicates and classes that have frequency data in that graph. translate pins every scan to the
 * graph, optionally prunes scans against those sets, and wraps the body in a service node run
 * against the endpoint. getStatementSource instead streams the whole graph through a CONSTRUCT
 * over a direct connection that closes with the returned source. No mappings are offered.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.GraphQueryResultIterator;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.TermFrequencyVocabulary;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraph;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.GraphQueryResult;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Virtual graph backed by a remote SPARQL endpoint.
 */
public class SparqlVirtualGraph extends AbstractVirtualGraph<SparqlDataSource> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SparqlVirtualGraph.class);

    private final Set<Resource> mExistingPredicates;

    private final Set<Resource> mExistingClasses;

    private final SparqlClient mSparqlClient;

    public SparqlVirtualGraph(final SparqlDataSource dataSource, final VirtualGraphMetadata metadata) {
        super(dataSource, metadata);
        // Needs an available data source; an unavailable one hands back null here.
        mSparqlClient = dataSource.getConnection();
        // Two remote queries run at construction; the sets are fixed for this object's life, so
        // later changes on the endpoint are not seen.
        mExistingPredicates = mSparqlClient.getFrequencyMetadata(TermFrequencyVocabulary.PREDICATE_FREQUENCY.toString());
        mExistingClasses = mSparqlClient.getFrequencyMetadata(TermFrequencyVocabulary.CLASS_FREQUENCY.toString());
    }

    @Override
    public StatementSource getStatementSource(final Kernel kernel, final ConnectableIndexConnection idxConn, final CancelCheck check) throws DrasatorException {
        final String graphName = mMetadata.getOptions().getProperty("sparql.graphname");
        // Copies every triple of the configured graph.
        final String selectAllQueryString =  "CONSTRUCT { ?s ?p ?o } WHERE { GRAPH <" + graphName + "> { ?s ?p ?o } . }";
        try {
            // The connection is not closed on the success path here; the returned source's close
            // method owns it.
            final Connection aConnection = mSparqlClient.connect();
            final GraphQueryResult graphResult = aConnection.graph(selectAllQueryString).execute();
            StatementIterator transformed = StatementIterators.transform(new GraphQueryResultIterator(graphResult, Values.iri(graphName)),
                    stmt -> {
                        // Checking cancellation on each statement lets a cancelled request stop
                        // the stream part way through.
                        check.check();
                        return stmt;
                    });
            StatementSource aStatementSource = StreamStatementSources.oneTime().create(transformed, null);
            return new DelegatingStatementSource(aStatementSource) {
                @Override
                public void close() {
                    try {
                        aConnection.close();
                    } catch (Exception ex) {
                        LOGGER.error("There was an error while closing a connection to "
                                + mSparqlClient.getUpdatedConnectionString(), ex);
                    }

                    try {
                        super.close();
                    } catch (IOException ioEx) {
                        LOGGER.error("There was an error while closing resources", ioEx);
                    }
                }
            };
        } catch (IOException theEx) {
            throw new DrasatorException(theEx);
        }
    }

    @Override
    public PlanNode translate(final ExecutionContext execCxt, final IRI iri, final PlanNode body, final IntFunction<String> varNames,
                            final Function<String, Integer> varAllocator, final boolean silent) {
        final String srcGraphName = mMetadata.getOptions().getProperty("sparql.graphname");
        // The mapping ignores each scan's own context and sets it to the configured graph IRI, so
        // every scan reads from that named graph.
        PlanNode newBody = TransformingPlanNodeVisitor.transform(body, new PlanUtil.MapScanContext(qt -> Expressions.constant(Values.iri(srcGraphName))));
        // Defaults to true; any value other than "true" in any case turns pruning off.
        final boolean doStatsBasedOptimization = Boolean.parseBoolean(mMetadata.getOptions().getProperty("sparql.statsbasedoptimization", "true"));
        // Skipped when both sets are empty, since with no metadata every scan with a constant
        // predicate would otherwise be pruned to empty.
        if (doStatsBasedOptimization && (mExistingPredicates.size() > 0 || mExistingClasses.size() > 0)) {
            newBody = TransformingPlanNodeVisitor.transform(newBody, new RemoveUnsatisfiableScans(mExistingPredicates, mExistingClasses));
        }

        // The silent flag is passed through to the service node.
        return PlanNodes.service().query(mSparqlClient.newServiceQuery(newBody)).silent(silent).build();
    }

    @Override
    public String getMappingsSms2(final Namespaces namespaces) {
        return "";
    }

    @Override
    public Set<Statement> getMappings() {
        return Collections.emptySet();
    }

    @Override
    public IRI getType() {
        return SparqlVirtualGraphFactory.Vocab.TYPE;
    }

}
