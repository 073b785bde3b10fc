package com.selrobex.drasator.virtual.opt;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.eval.service.EntityLabelService;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.VirtualGraphService;
import com.selrobex.drasator.virtual.VirtualHints;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Optimize a query plan that has scans for any virtual graphs.
 */
public class VirtualTransparencyRewriter extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualTransparencyRewriter.class);

    /**
     * Name of the optimization SPI
     */
    public static final String NAME = "virtual.transparency";
    private final VirtualGraphRegistry mRegistry;
    private final VirtualGraphService mService;

    private static Predicate<ExtendedVirtualGraph> vgsForDbFilter(final String dbName) {
        // A vg applies if it is available and is registered either for every database ("*") or for
        // this one.
        return vg -> vg.isAvailable() && (vg.getDatabase().equals("*") || vg.getDatabase().equals(dbName));
    }

    /**
     * @param theService the VirtualGraphService that will be used for optimization
     * @param theRegistry the vgraph registry
     */
    public VirtualTransparencyRewriter(VirtualGraphRegistry theRegistry, VirtualGraphService theService) {
        mRegistry = theRegistry;
        mService = theService;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Rewriter(mService, theContext, mRegistry);
    }

    @Override
    public String name() {
        return NAME;
    }


    static class Rewriter extends OptimizingVisitor {

        private final VirtualGraphService mService;
        private final OptimizationContext mContext;

        private final QueryDataset mQueryDataset;
        private final ImmutableSet<ExtendedVirtualGraph> mVgsForDb;

        // The vgs in the default graph scope of the query dataset; the default / unnamed graph patterns apply to these
        private final ImmutableSet<ExtendedVirtualGraph> mDefaultGraphVgs;

        // This set contains the vgs that are in the named graph scope (aka, specified with the FROM NAMED clause)
        private final ImmutableSet<ExtendedVirtualGraph> mNamedGraphVgs;

        // Controls whether the default transform rewrites virtual scans
        private Toggle mEnabled = Toggle.ON;

        /**
         * This is a sentinel key for scans with no context. A scan whose context is this exact
         * constant would land in the same group as the context-less scans.
         */
        private static final Constant NULL_CONTEXT_TERM = Expressions.constant(Values.iri("tag:drasator:api:context:null"));

        // A flag to indicate if the execution plan was rewritten
        private boolean mRewrotePlan = false;

        // The registry
        private final VirtualGraphRegistry mRegistry;

        Rewriter(VirtualGraphService theService, OptimizationContext theContext, VirtualGraphRegistry theRegistry) {
            super(EnumSet.of(Flag.SINGLETON_SCOPES));

            mService = theService;
            mContext = theContext;
            mRegistry = theRegistry;

            // a cache of which virtual graphs are in scope for the current database
            // this is used in a few places during the rewrites, so we cache it
            mVgsForDb = mRegistry.getGraphs(vgsForDbFilter(mContext.getDatabaseName()));
            mQueryDataset = theContext.getCachedActiveGraph().getQueryDataset();
            mDefaultGraphVgs = vgsForScope(QueryDataset.Scope.Default);
            mNamedGraphVgs = vgsForScope(QueryDataset.Scope.Named);
            LOGGER.debug("graphs for default graph patterns: {}", mDefaultGraphVgs);
            LOGGER.debug("graphs for named graph patterns: {}", mNamedGraphVgs);
        }

        private ImmutableSet<ExtendedVirtualGraph> vgsForScope(final QueryDataset.Scope theScope) {
            return mVgsForDb.stream().filter(vg -> mQueryDataset.contains(VirtualGraph.term(vg.getName()), theScope)).collect(ImmutableSet.toImmutableSet());
        }

        private boolean isLocalScanSatisfiable(ScanNode theScanNode) {
            final QuadContexts contexts = mContext.getActiveGraphIDs(theScanNode.getScope(), theScanNode.getContext());
            return Indexes.contains(mContext.getExecutionContext().getMonitor(),
                    mContext.getReader(),
                    theScanNode.getSubject(),
                    theScanNode.getPredicate(),
                    theScanNode.getObject(),
                    contexts);
        }

        @Override
        public PlanNode optimize(PlanNode theRoot) {
            // With no vg in either scope nothing is rewritten, so the rewrite flag stays false.
            if (mDefaultGraphVgs.isEmpty() && mNamedGraphVgs.isEmpty()) {
                // short-circuit if there are no relevant vgs
                return theRoot;
            }
            else {
                return super.optimize(theRoot);
            }
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            // The rewrite flag is copied into the function when it is created, so this must be
            // called after optimize() has run, or the function will see false even when scans were
            // rewritten.
            return new VTReuseDecisionFunction(mContext.getDatabaseName(), mRewrotePlan, mVgsForDb, mRegistry);
        }

        @Override
        protected PlanNode transform(final ServicePlanNode theNode) {

            if (EntityLabelService.IS_ENTITY_SERVICE.test(theNode)) {

                QueryTerm context = theNode.getContext();

                if (context == null) {
                    // label service with no graph provided, assign it to default graphs (if any are in the query scope)
                    List<PlanNode> allNodes = Stream.concat(mDefaultGraphVgs.stream().map(vg -> toVgQuery(vg, theNode)),
                            // don't include this label service if there are no local graphs in the default graph scope
                            mQueryDataset.getDefaultGraphs().stream().anyMatch(g -> !Values.isVirtual(g)) ? Stream.of(theNode) : Stream.empty()
                    ).collect(Collectors.toList());
                    return PlanNodes.unionReduced(allNodes);
                }
                else if (context.isVariable()) {
                    // label service with a graph variable, assign it to named graphs (if any are in the query scope)
                    List<PlanNode> allNodes = Stream.concat(
                            mNamedGraphVgs.stream().map(vg -> bindGraphVar(vg, context.getName(), toVgQuery(vg, theNode))),
                            // don't include this label service if there are no local graphs in the named graph scope
                            mQueryDataset.getNamedGraphs().stream().anyMatch(g -> !Values.isVirtual(g)) ? Stream.of(theNode) : Stream.empty()
                    ).collect(Collectors.toList());
                    return PlanNodes.unionReduced(allNodes);
                }
                else if (context.isConstant()) {
                    // label service with a constant graph; try to find a matching vg in the named graph scope
                    Optional<ExtendedVirtualGraph> vg = getVgIfInNamedScope(getContextAsResource(context));
                    // A constant graph naming no vg in the named scope leaves the label service
                    // unchanged.
                    if (vg.isPresent()) {
                        return toVgQuery(vg.get(), theNode);
                    }
                }
            }

            return theNode;
        }

        // Virtual transparency can be enabled/disabled via the virtual transparency hint.
        @Override
        protected PlanNode transform(HintNode theNode) {
            // The hint applies only to this subtree. The previous toggle is restored in finally,
            // so an exception during the transform cannot leave it changed.
            final Toggle previous = mEnabled;
            mEnabled = Hints.getHintValue(theNode, VirtualHints.VIRTUAL_TRANSPARENCY, mEnabled);
            try {
                return super.transform(theNode);
            } finally {
                mEnabled = previous;
            }
        }

        @Override
        protected void unaryVisit(final UnaryPlanNode theOldNode, final UnaryPlanNodeBuilder<?> theBuilder) {
            super.unaryVisit(theOldNode, theBuilder.arg(PlanNodes.scopeOrNodeWrapped(theOldNode.getArg())));
        }

        @Override
        protected void binaryVisit(final BinaryPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
            super.binaryVisit(theOldNode, theBuilder.left(PlanNodes.scopeOrNodeWrapped(theOldNode.getLeft())).right(PlanNodes.scopeOrNodeWrapped(theOldNode.getRight())));
        }

        @Override
        protected void naryVisit(final NaryPlanNode theOldNode, final NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
            super.naryVisit(theOldNode, theBuilder.children(Iterables.transform(theOldNode.getChildNodes(), PlanNodes::scopeOrNodeWrapped)));
        }

        @Override
        protected PlanNode pathVisit(final PathPlanNode theOldNode, final PathPlanNode.PathPlanNodeBuilder theBuilder) {
            // The path is visited with this node as its parent. The rewritten path left in mNode
            // replaces the old one in the builder and is also returned.
            currentParent(theOldNode);
            theOldNode.getPath().accept(this);
            theBuilder.path(mNode);
            resetParent();
            return mNode;
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {

            // With transparency off, the scope is left to the default transform and no scan is
            // routed to a vg.
            if (mEnabled == Toggle.OFF) {
                return super.transform(theNode);
            }

            // Scans and joins are cleared here and rebuilt below from the per-context groups and
            // the transformed joined nodes.
            final ScopeNode.ScopeNodeBuilder newScope = theNode.toBuilder()
                    .clearScans()
                    .clearJoins();

            // group the scans by their contexts
            final Multimap<QueryTerm, ScanNode> scansByContext = Streams.stream(theNode.getScans())
                    .collect(ImmutableCollectors.toMultimap(scan ->
                            // use an arbitrary non-null term to store the null context
                            scan.getContext() == null ? NULL_CONTEXT_TERM : scan.getContext(), Function.identity()));

            scansByContext.asMap().forEach((ctx, scans) -> {

                if (ctx.equals(NULL_CONTEXT_TERM)) { // null context
                    // distinct() keeps the index lookup from running twice for duplicate scans.
                    // Each scan falls into the true or the false group.
                    final Map<Boolean, Set<ScanNode>> scansBySatisfiability =
                            scans.stream().distinct().collect(Collectors.groupingBy(n -> isLocalScanSatisfiable(n), Collectors.toSet()));

                    // If any scan cannot be satisfied locally and no default-scope vg could supply
                    // it, the whole null-context group becomes empty. The return only leaves this
                    // lambda, so the remaining contexts are still processed.
                    if (!scansBySatisfiability.getOrDefault(false, Collections.emptySet()).isEmpty() && mDefaultGraphVgs.isEmpty()) {
                        // if any scans are not satisfiable locally, then required data is not in scope for local db
                        // but if there are vgs in the default scope, we may do more processing, so don't short-circuit
                        newScope.join(createEmpty());
                        return;
                    }

                    // keep the locally satisfiable scans together with the scans each default graph vg leaves
                    // after eliminating the ones it implies
                    final Set<ScanNode> filteredScans = mDefaultGraphVgs.stream()
                            .map(vg -> vg.eliminateImpliedScans(Sets.newHashSet(scans)))
                            .reduce(scansBySatisfiability.getOrDefault(true, Collections.emptySet()), Sets::union);

                    filteredScans.stream()
                            .map(scan -> transform(scan, this))
                            .forEach(newScope::join);
                }
                else if (ctx.isVariable()) { // variable context
                    ScopeNode scope = PlanNodes.scopeOf(scans);
                    // The whole group is kept as one scope. The local copy is kept only if at
                    // least one of its scans can be satisfied locally.
                    List<PlanNode> allNodes = scans.stream().anyMatch(scan -> isLocalScanSatisfiable(scan)) ?
                            new ArrayList<>(List.of(scope)) : new ArrayList<>();
                    mNamedGraphVgs.stream()
                            .map(vg -> bindGraphVar(vg, ctx.getName(), toVgQuery(vg, scope)))
                            .forEach(vg -> allNodes.add(vg));
                    // The list is empty when no scan is locally satisfiable and no vg is in the
                    // named scope. This is checked only when assertions are enabled.
                    assert !allNodes.isEmpty() : "Matching VGs for variable context should not be empty.";
                    newScope.join(PlanNodes.unionReduced(allNodes));
                }
                else { // constant context
                    final Resource context = getContextAsResource(ctx);
                    final Optional<ExtendedVirtualGraph> vg = getVgIfInNamedScope(context);

                    if (vg.isPresent()) { // it's a vg
                        // All scans sharing this vg context go to the vg as a single query rather
                        // than one query per scan.
                        newScope.join(toVgQuery(vg.get(), PlanNodes.scopeOf(scans)));
                        return;
                    }

                    // it's a normal old context, we'll leave that as-is
                    scans.forEach(newScope::addScan);
                }
            });

            // transform the joined scopes
            final List<PlanNode> newJoined = Streams.stream(theNode.getJoined())
                    .map(n -> transform(n, this))
                    .collect(Collectors.toList());

            // add the joins to the new scope
            newScope.join(newJoined);

            // A scope whose scans and joins were all dropped becomes the empty node rather than an
            // empty scope.
            return newScope.getAllNodes().isEmpty() ? createEmpty() : newScope.build();
        }

        private Resource getContextAsResource(final QueryTerm queryTerm) {
            // This throws IllegalStateException for a variable context or for a literal value.
            Preconditions.checkState(queryTerm.isConstant(), "Expected constant for GRAPH context, found %s", queryTerm);
            final Value context = queryTerm.getValue().value();
            Preconditions.checkState(context instanceof IRI || context instanceof BNode, "Cannot assign %s as a GRAPH context", context);
            return (Resource) context;
        }

        private Optional<ExtendedVirtualGraph> getVgIfInNamedScope(Resource context) {
            // A non-virtual context never maps to a vg, even if its local name matches one.
            if (Values.isVirtual(context)) { // only a virtual context can name a vg
                final String vgName = VirtualGraph.getLocalName((IRI) context);
                return mNamedGraphVgs.stream().filter(v -> v.getName().equals(vgName)).findFirst();
            }
            return Optional.empty();
        }

        @Override
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            if (mEnabled == Toggle.ON) {
                // a constant virtual context is not expected here
                final QueryTerm queryTerm = theNode.getContext();
                assert queryTerm == null || !queryTerm.isConstant() || !Values.isVirtual((Resource) queryTerm.getValue().value());
                // Unlike scans, the local path is always kept for a variable graph, with no
                // satisfiability check. Each named-scope vg adds a branch that binds the variable
                // to that vg's term.
                if (queryTerm != null && queryTerm.isVariable()) {
                    final List<PlanNode> allNodes = new ArrayList<>();
                    allNodes.add(theNode);
                    mNamedGraphVgs.stream()
                            .map(vg -> bindGraphVar(vg, queryTerm.getName(), toVgQuery(vg, theNode)))
                            .forEach(vg -> allNodes.add(vg));
                    return PlanNodes.unionReduced(allNodes);
                }
                // when we have no context, whether the graphs to scan are "satisfied" by the __default__ graph or not depends on the query dataset
                if (queryTerm == null && mDefaultGraphVgs.size() == 1 &&
                        mQueryDataset.getDefaultGraphs().stream().allMatch(Contexts::isVirtualOrVirtualWildcard)) {
                    final VirtualGraph virtualGraph = (VirtualGraph) mDefaultGraphVgs.iterator().next();
                    return toVgQuery(virtualGraph, theNode);
                }
            }
            return super.transform(theNode);
        }

        @Override
        protected PlanNode transform(final ScanNode theNode) {
            if (mEnabled == Toggle.ON) {
                if (theNode.getScope() == QueryDataset.Scope.Named) {
                    // scan is in graph scope; assign it to the vg denoted in the context (if such a vg exists)
                    final QueryTerm queryTerm = theNode.getContext();
                    // A named-scope scan must have a constant IRI or bnode context here; anything
                    // else fails with IllegalStateException.
                    final Resource context = getContextAsResource(queryTerm);
                    return getVgIfInNamedScope(context)
                            .map(vg -> toVgQuery(vg, theNode))
                            .orElseGet(() -> isLocalScanSatisfiable(theNode) ? theNode : createEmpty());
                }
                else { // non-graph scoped scan; assign it to the default graph virtual graphs (if there are any)
                    // The local scan is kept only if the index can match it. One service query is
                    // added for each default-scope vg, so the list is empty when neither applies.
                    List<PlanNode> allNodes = isLocalScanSatisfiable(theNode) ?  new ArrayList<>(List.of(theNode)) : new ArrayList<>();
                    mDefaultGraphVgs.stream()
                            .map(vg -> toVgQuery(vg, theNode))
                            .forEach(vg -> allNodes.add(vg));
                    return PlanNodes.unionReduced(allNodes);
                }
            }
            return theNode;
        }

        private PlanNode bindGraphVar(VirtualGraph vg, int var, PlanNode theNode) {
            // The graph variable is bound to the vg's term, so results show which vg produced each
            // row.
            PlanNode bind = PlanNodes.bind()
                    .arg(theNode)
                    .bindTo(var, Expressions.constant(VirtualGraph.term(vg.getName())))
                    .build();

            // the bound graph constant needs an id assigned
            bind  = AssignConstantIds.assign(bind, mContext.getReader().getMappings());
            return bind;
        }

        private PlanNode toVgQuery(final VirtualGraph vg, final PlanNode theNode) {
            final PlanNode unwrapped = PlanNodes.nodeOrScopeUnwrapped(theNode);
            // The flag is set even when a context scan becomes a singleton, so that plan is also
            // treated as rewritten.
            mRewrotePlan = true;
            if (unwrapped.getType() == PlanNodeType.Scan) {
                final ScanNode scan = (ScanNode)unwrapped;
                // A context scan sent to a vg becomes a singleton rather than a service query.
                if (scan.isContextScan()) {
                    return PlanNodes.singleton();
                }
            }
            return PlanNodes.serviceOf(new LogicalServiceQuery(mService, VirtualGraph.term(vg.getName()), theNode));
        }
    }


    /**
     * The reuse decision function to use for the virtual transparency rewriter.
     */
    private static final class VTReuseDecisionFunction implements ReuseDecisionFunction {
        final boolean mRewrotePlan;
        final String mDbName;
        final ImmutableSet<ExtendedVirtualGraph> mVgsForDb;
        final VirtualGraphRegistry mRegistry;

        public VTReuseDecisionFunction(String theDbName, boolean theRewrotePlan, ImmutableSet<ExtendedVirtualGraph> theVgsForDb, VirtualGraphRegistry theRegistry) {
            mDbName = theDbName;
            mRewrotePlan = theRewrotePlan;
            mVgsForDb = theVgsForDb;
            mRegistry = theRegistry;
        }

        private boolean sameVGs(PlanCacheContext thePlanCacheContext) {
            // This recomputes the available vgs for the cached plan's database and compares them
            // with the snapshot taken when this plan was optimized. An added, removed or newly
            // offline vg makes them differ.
            return mRegistry.getGraphs(vgsForDbFilter(thePlanCacheContext.getOptimizationContext().getDatabaseName())).equals(mVgsForDb);
        }

        private boolean onlyLocalGraphsInScope(QueryDataset theQueryDataset) {
            // ALL_GRAPHS is matched by reference (==), not equals, so only that exact instance
            // counts as the all-graphs wildcard.
            return Streams.concat(theQueryDataset.getDefaultGraphs().stream(), theQueryDataset.getNamedGraphs().stream())
                    .noneMatch(g -> Contexts.isVirtualOrVirtualWildcard(g) || Values.ALL_GRAPHS == g);
        }

        /**
         * The checks run in order. The registry comparison comes before the rewrite flag, so a
         * changed set of vgs replaces the cached plan even if this run left it untouched.
         */
        @Override
        public ReuseDecision decide(final PlanCacheContext theUnoptimizedPlanContext, final Plan theOptimizedPlan,
                final UnaryOperator<Constant> theConstantMap, final UnaryOperator<Constant> theInverseMap) {
            // no VGs (including offline)
            if (mRegistry.getGraphs(vgsForDbFilter(mDbName)).isEmpty()) {
                return ReuseDecision.Reused;
            }
            // query dataset contains no virtual graphs
            if (onlyLocalGraphsInScope(theUnoptimizedPlanContext.getPlan().getQueryDataset())) {
                return ReuseDecision.Reused;
            }
            // the VG registry has changed, the plan may be out of date
            if (!sameVGs(theUnoptimizedPlanContext)) {
                return ReuseDecision.ReplaceNotReused;
            }
            // we didn't rewrite the plan, no problem to use it
            if (!mRewrotePlan) {
                return ReuseDecision.Reused;
            }
            // we rewrote the plan and we should not reuse it
            return ReuseDecision.ReplaceNotReused;
        }
    }
}
