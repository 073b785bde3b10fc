/*
 * Compiles SPARQL plan bodies aimed at a virtual graph into Calcite relational queries. It
 * estimates the graph's size from mapping row counts, drops scans that other scans in a BGP
 * already imply, and exposes the whole graph as a statement and quad source for import.
 * Translation builds a fresh RelBuilderContext on each call and runs the body through a fallback
 * translator that wraps the virtual translator. Import builds a plan that scans ?subject
 * ?predicate ?object through a service node for the graph IRI and binds ?context to that IRI. The
 * plan is executed lazily, once each time statements are requested. The constructor sets the
 * fields, and translation and estimation both share them.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.QueryEngine;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.query.GraphQueryResult;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.apache.calcite.tools.FrameworkConfig;

/**
 * Base class of virtual graphs that are implemented by compiling SPARQL to relational algebra afforded by Apache Calcite.
 */
public abstract class CalciteVirtualGraph<DataSource_T extends DataSource> extends AbstractVirtualGraph<DataSource_T> {

    protected final FrameworkConfig mFrameworkConfig;
    /**
     * Turns a conjunctive query into a simple RelQuery; it is handed to each RelBuilderContext
     * created here.
     */
    protected final BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> mCqToSimpleRelQueryStrategy;
    protected final MappedPredicateIndex mMappedPredicateIndex;
    protected final RelExecutor mRelExecutor;
    /**
     * Built once from the triples maps and reused for every BGP passed to eliminateImpliedScans.
     */
    private final MappingContainmentSet mMappingContainments;

    public CalciteVirtualGraph(DataSource_T dataSource, VirtualGraphMetadata metadata,
                               FrameworkConfig frameworkConfig,
                               BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy,
                               MappedPredicateIndex mappedPredicateIndex,
                               RelExecutor relExecutor) {
        super(dataSource, metadata);
        mFrameworkConfig = frameworkConfig;
        mCqToSimpleRelQueryStrategy = cqToSimpleRelQueryStrategy;
        mMappedPredicateIndex = mappedPredicateIndex;
        mRelExecutor = relExecutor;
        // Precomputed here so that reducing a BGP does not re-examine the triples maps on each
        // query.
        mMappingContainments = new MappingContainmentSet(metadata.getTriplesMaps());
    }

    /**
     * A new value generator factory is created on every call, so no generator state is shared
     * between translations; silent is passed through unchanged.
     */
    protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
        return new LocalJoinUnionVirtualTranslator(relBldCtx, mMappedPredicateIndex, getMetadata(), mRelExecutor, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), silent);
    }

    @Override
    public PlanNode translate(ExecutionContext execCxt, IRI iri, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
        // The context carries the graph IRI, dialect and union strategy along with the caller's
        // variable naming and allocation functions, so any new variable created during translation
        // goes through varAllocator.
        RelBuilderContext relBldCtx = new RelBuilderContext(
            mFrameworkConfig, mMetadata.iri(), mMetadata.getDialect(), varNames, varAllocator, mCqToSimpleRelQueryStrategy, mMetadata.getUnionStrategy());
        LocalFallbackTranslator translator = new LocalFallbackTranslator(newVirtualTranslator(relBldCtx, silent), execCxt);
        // Visiting fills the translator's result, so getResult is valid only after accept returns.
        body.accept(translator);
        return translator.getResult().toPlanNode();
    }

    @Override
    public double estimatedTripleCount() {
        // This context has no graph IRI or variable functions because it is only used for Calcite
        // metadata queries.
        final RelBuilderContext relBldCtx = new RelBuilderContext(mFrameworkConfig, mMetadata.getDialect(), mCqToSimpleRelQueryStrategy);
        // Sums, over all triples maps, the number of predicate-object maps times Calcite's
        // row-count estimate for the map's query; for example, a map with 3 predicate-object maps
        // over a query estimated at 1000 rows contributes 3000.
        return mMetadata.getTriplesMaps().stream()
                .mapToDouble(triplesMap ->
                    triplesMap.getPredicateObjectMaps().size() *
                        relBldCtx.metadataQuery(mq -> mq.getRowCount(triplesMap.getQuery().getRelNode())))
                .sum();
    }

    @Override
    public Set<ScanNode> eliminateImpliedScans(Set<ScanNode> bgp) {
        return mMappingContainments.reduceBgp(bgp);
    }

    @Override
    public StatementSource getStatementSource(Kernel kernel, ConnectableIndexConnection conn, CancelCheck check) {
        final PlanVarInfo.Builder varInfo = new PlanVarInfo.Builder();
        // Variables are registered in the order subject, predicate, object and later context,
        // which fixes their positions in the built PlanVarInfo.
        final ScanNode scanNode = PlanNodes.scan(
            Expressions.variable(varInfo.addVar("subject")), Expressions.variable(varInfo.addVar("predicate")), Expressions.variable(varInfo.addVar("object")));
        // The scan is evaluated by the service the registry picks for this graph's IRI; the
        // predicate passed to canEvaluate accepts every IRI.
        final PlanNode serviceNode = PlanNodes.serviceOf(new LogicalServiceQuery(
            kernel.getServiceRegistry().canEvaluate(mMetadata.iri(), _iri -> true).get(), mMetadata.iri(), scanNode));
        // Each result row gets ?context bound to the graph IRI, so every imported statement
        // carries the virtual graph as its context.
        final PlanNode bindContext = PlanNodes.bind()
            .bindTo(varInfo.addVar("context"), Expressions.constant(mMetadata.iri()))
            .arg(serviceNode)
            .build();
        // No graph filtering or graph mapping is applied, and the connection's own properties are
        // used.
        final QueryEngine sparqlEngine = new QueryEngine(
            conn, kernel.getMemoryContext(), kernel.getServiceRegistry(), GraphFilters.allowAll(), GraphMapper.none(), conn.getConnectionProperties());
        final IndexConnection idxConn = conn.as(IndexConnection.class).get();
        // The monitor is tied to the same cancel check and to the current database and user; the
        // query text is empty and the description is formatted only when asked for.
        final ExecutionMonitor monitor = kernel.getQueryManager().createExecutionMonitor(check,
            "VIRTUAL IMPORT",
            "",
            (Supplier<String>)() -> String.format("Virtual graph import of <%s>", mMetadata.iri()),
            (LongSupplier)() -> -1L,
            idxConn.getOptions().get(DatabaseOptions.NAME),
            ShiroUtils.getAuthenticatedUsername(),
            null,
            err -> {});
        // The supplier defers execution, so each statements() call re-runs the plan; the index
        // reader's mapping dictionary is what encodes terms for quads.
        return new VirtualGraphStatementSource(() ->
            sparqlEngine.executeGraphPlan(
                () -> Plan.create(bindContext, QueryDataset.DEFAULT, varInfo.build()), Namespaces.DEFAULT, monitor, OnQueryEnd.noop(), QueryEngine.QueryDictionaryUsage.DISABLED),
            idxConn.getReader().getMappings(), check);
    }

    /**
     * Adapts the lazily executed graph query to both statement iteration and quad iteration,
     * checking for cancellation as each statement is pulled.
     */
    class VirtualGraphStatementSource extends AbstractStatementSource implements QuadSource {

        private final Supplier<GraphQueryResult> mExecuteSpoQuery;
        private final MappingDictionary mDict;
        private final CancelCheck mCancelCheck;

        VirtualGraphStatementSource(Supplier<GraphQueryResult> theExecuteSpoQuery, MappingDictionary theDict, CancelCheck check) {
            mExecuteSpoQuery = theExecuteSpoQuery;
            mDict = theDict;
            mCancelCheck = check;
        }

        @Override
        public boolean isReusable() {
            // Reported as not reusable; each traversal starts a new query execution through the
            // supplier.
            return false;
        }

        @Override
        public StatementIterator statements() {
            // The transform passes each statement through unchanged after running the cancel
            // check, so a cancelled import stops at the next statement.
            return StatementIterators.transform(
                StatementIterators.create(
                    CloseableIterator.toCloseable(mExecuteSpoQuery.get()), Namespaces.DEFAULT), stmt -> { mCancelCheck.check(); return stmt; } );
        }

        @Override
        public CloseableIterator<Quad> iterator() {
            // Builds on statements(), so the cancel check runs twice per statement: once in
            // statements() and once here.
            return CloseableIterator.transform(statements(), stmt -> {
                mCancelCheck.check();
                // Each of the four terms goes through mDict.add, and the ids it returns form the
                // quad in subject, predicate, object, context order.
                return Quads.create(mDict.add(stmt.subject()), mDict.add(stmt.predicate()), mDict.add(stmt.object()), mDict.add(stmt.context()));
            });
        }

        @Override
        public long estimatedCount() {
            // The graph's double estimate is truncated by the cast; for example, 2500.7 becomes
            // 2500.
            return (long) CalciteVirtualGraph.this.estimatedTripleCount();
        }

        @Override
        public boolean containsVirtual() {
            return true;
        }
    }
}
