/*
 * Reorders joins inside each scope of a query plan, placing eligible filters into that ordering as
 * well. The Visitor walks the plan top-down. A filter whose variables its argument already assures
 * is registered in the shared mFilters map before its argument is visited. A ScopeNode below it
 * can then hand the filter to the JoinOrderOptimizer along with the scope's costed operators, and
 * remove it from the map once placed. Hint nodes temporarily override hints and filter-pushing
 * settings. The service flag is propagated upward so that scopes containing a qualifying service
 * search for several join orders instead of one. Before visiting, the optimizer resizes any
 * caching selectivity statistics for the plan.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.CachingSelectivityStatistics;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Perform join order optimization.
 */
public final class JoinOrderNodeOptimizer extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinOrderNodeOptimizer.class);


    /**
     * True only for a service node whose query has a SPARQL body and accepts a join argument; only
     * such nodes make a scope search several join orders.
     */
    private static final Predicate<PlanNode> IS_SERVICE = (n) -> {
        if (n instanceof ServicePlanNode) {
            ServiceQuery serviceQuery = ((ServicePlanNode) n).getQuery();
            return serviceQuery.isBodySparqlQuery() && serviceQuery.supportsJoinArgument();
        }
        return false;
    };

    public static final String NAME = "joins.order";

    private static class Visitor extends JoinStrategyAwareOptimizer {

        /**
         * Obtained once per Visitor and reused for every scope this visitor reaches.
         */
        private final JoinOrderOptimizer mJoinOrderOptimizer = OptimizerModule.getJoinOrderOptimizer();

        private final OptimizationContext mContext;

        /**
         * Starts at DEFAULT and is changed only while a HintNode subtree is visited; OFF disables
         * registering filters for join ordering.
         */
        private CoreHints.PushFilters.Strategy mPushFilterStrategy = CoreHints.PushFilters.Strategy.DEFAULT;

        /**
         * OFF also disables registering filters, like an OFF push strategy.
         */
        private Toggle mFilterAwareJoinOrder = Toggle.ON;

        /**
         * Number of best join orders to search when the scope holds a qualifying service; scopes
         * without one always use 1.
         */
        private int mTopK;

        /**
         * Whether the current sub-scope contains a ServicePlanNode and thus
         * multiple possibilities join orders should be consider (robust query
         * planning).
         */
        private boolean mSubscopeContainsService;

        /**
         * Filters to be considered as part of the current join order optimization scope.
         *
         * It contains every instance of {@link FilterPlanNode} that have not yet been placed.
         * Then, the set of {@link Integer}s contains the already bound variables of the
         * constraint expression. Note that the expression might contain more variables,
         * which are bound elsewhere.
         *
         * Note that the {@link IdentityHashMap} shall be replaced when re-optimizing the subscope to
         * avoid filters of the subscope are considered in the parent scope and vice versa.
         */
        private Map<FilterPlanNode, Set<Integer>> mFilters;

        /**
         * A fresh identity map is used so that structurally equal but distinct filter nodes stay
         * separate entries.
         */
        Visitor(final OptimizationContext theContext) {
            super(theContext);
            mContext = theContext;
            mFilters = new IdentityHashMap<FilterPlanNode, Set<Integer>>();
            // With robust query planning configured, 20 join orders are searched for scopes that
            // contain a service; otherwise 1.
            mTopK = mContext.getExecutionContext().get(DrasatorConfiguration.ROBUST_QUERY_PLANNING).booleanValue() ? 20 : 1;
        }

        @Override
        protected PlanNode transform(final ServicePlanNode theNode) {
            // Service nodes are returned without visiting their children; the flag records whether
            // this node qualifies for a multi-order search.
            mSubscopeContainsService = IS_SERVICE.test(theNode);
            return theNode;
        }

        @Override
        protected PlanNode transform(final FilterPlanNode theNode) {
            // Any of these conditions leaves the filter where it is and visits it the default way.
            if (mPushFilterStrategy == CoreHints.PushFilters.Strategy.OFF
                    || mFilterAwareJoinOrder == Toggle.OFF
                    || !PushFilters.shouldPushBeforeJoinOptimization.test(mContext, theNode)) {
                return super.transform(theNode);
            }
            // Collects variable ids the constraint needs. For EXISTS, only the subplan's variables
            // that the filter's argument assures are collected.
            final Set<Integer> requiredVars = new HashSet<Integer>();

            theNode.getConstraint().accept(new BaseExpressionVisitor() {

                @Override
                public void visit(final Variable theProvider) {
                    requiredVars.add(theProvider.getName());
                    super.visit(theProvider);
                }

                @Override
                public void visit(final Exists theExpr) {
                    // Example: an EXISTS subplan using variables 4 and 7 over an argument assuring
                    // only 4 adds just 4.
                    CollectVariables.vars(theExpr.getNode())
                                    .stream()
                                    .filter(theNode.getArg().getAssuredVars()::contains)
                                    .forEach(requiredVars::add);
                    super.visit(theExpr);
                }
            });

            // Example: required {1, 2} over an argument assuring {1} leaves {2}, so the filter is
            // not registered and stays in place.
            if (requiredVars.isEmpty() || !Sets.difference(requiredVars, theNode.getArg().getAssuredVars()).isEmpty()) {
                // some variables are not available yet.
                return super.transform(theNode);
            }

            // Registration must precede visiting the argument, because a ScopeNode inside it reads
            // mFilters to decide which filters join its ordering.
            mFilters.put(theNode, requiredVars);
            final PlanNode result = TransformingPlanNodeVisitor.transform(theNode.getArg(), this);

            // A scope that successfully placed the filter removed it from mFilters; the bare
            // result is then returned so the filter is not applied twice.
            if (mFilters.containsKey(theNode)) {
                // the filter was not placed during join ordering, keep it on top of the optimized child
                return theNode.toBuilder()
                              .arg(result)
                              .build();
            }
            return result;
        }

        @Override
        protected PlanNode transform(final BindPlanNode theNode) {
            // Calls the base unary transformation directly and does not reset mFilters, so pending
            // filters above a bind stay visible to scopes beneath it.
            return super.unaryTransform(theNode);
        }

        @Override
        protected PlanNode transform(final GroupPlanNode theNode) {
            // Pending filters are hidden while the group's argument is visited, so no outer filter
            // gets placed inside the group; the outer map is restored afterwards.
            if (mFilters.isEmpty()) {
                return super.transform(theNode);
            }
            final Map<FilterPlanNode, Set<Integer>> previousFilters  = mFilters;
            mFilters = new IdentityHashMap<FilterPlanNode, Set<Integer>>();

            final PlanNode result = transform(theNode.getArg(), this);

            mFilters = previousFilters;

            return theNode.toBuilder()
                          .arg(result)
                          .build();
        }

        @Override
        protected PlanNode transform(final HintNode theNode) {
            // The previous hint values are saved here so the finally block can restore them when
            // this subtree is done.
            Hint<?> oldDecompositionHint = mContext.getHints().get("query.decomposition");
            Hint<?> oldJoinDecompositionHint = mContext.getHints().get("query.join.decomposition");
            CoreHints.PushFilters.Strategy oldPushFilterStrategy = mPushFilterStrategy;
            Toggle oldFilterAwareJoinOrder = mFilterAwareJoinOrder;

            mContext.getHints().put("query.decomposition", theNode.hints().get("query.decomposition"));
            mContext.getHints().put("query.join.decomposition",
                                    theNode.hints().get("query.join.decomposition"));
            mPushFilterStrategy = Hints.getHintValue(theNode,
                                                     CoreHints.PUSH_FILTERS,
                                                     mPushFilterStrategy);
            mFilterAwareJoinOrder = Hints.getHintValue(theNode,
                                                       CoreHints.JOIN_ORDER_FILTER_AWARE_HINT,
                                                       mFilterAwareJoinOrder);
            // Clamped to at least 1, so a hint value of 0 or below still searches one join order.
            mTopK = Math.max(1,
                             Hints.getHintValue(theNode,
                                                CoreHints.TOP_K_JOIN_ORDER_HINT,
                                                mTopK));
            // The finally block restores hints and filter settings even if the subtree throws;
            // mTopK is not part of that restore.
            try {
                return super.transform(theNode);
            }
            finally {
                setHintToContext("query.decomposition", oldDecompositionHint);
                setHintToContext("query.join.decomposition", oldJoinDecompositionHint);
                mPushFilterStrategy = oldPushFilterStrategy;
                mFilterAwareJoinOrder = oldFilterAwareJoinOrder;
            }
        }

        /**
         * A null hint means the key was absent before, so it is removed rather than stored.
         */
        private <T> void setHintToContext(final String name, final Hint<T> hint) {
            if (hint == null) {
                mContext.getHints().remove(name);
            }
            else {
                assert name.equals(hint.name());
                mContext.getHints().put(hint.name(), hint);
            }
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            // The execution monitor is checked before each scope's join order search.
            mContext.getExecutionContext().getMonitor().check();
            final ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();

            List<PlanNode> aOperatorsToProcess = Lists.newArrayListWithExpectedSize(theNode.getChildNodes()
                                                                                            .size());

            // first, process the nodes of the scope
            if (!aBuilder.getAllNodes().isEmpty()) {
                boolean containsService = false;
                // Each node is optimized with an empty filter map, so filters registered inside
                // one node's subtree cannot be claimed by this scope, and this scope's filters
                // cannot be claimed inside the node.
                for (PlanNode aNode : aBuilder.getAllNodes()) {
                    final Map<FilterPlanNode, Set<Integer>> previousFilter = mFilters;
                    mFilters = new IdentityHashMap<FilterPlanNode, Set<Integer>>();

                    aNode = optimize(aNode);

                    mFilters = previousFilter;

                    // Operators are costed before the search, because join ordering compares their
                    // costs.
                    aOperatorsToProcess.add(mContext.getCosts().costOfAll(aNode));
                    containsService |= IS_SERVICE.test(aNode);
                }
                // Union of every operator's assured variables; a filter qualifies only if all its
                // required variables are in it.
                final Set<Integer> operatorVars = aOperatorsToProcess.stream()
                                                                     .map(PlanNode::getAssuredVars)
                                                                     .flatMap(Collection::stream)
                                                                     .collect(Collectors.toSet());

                List<FilterPlanNode> aFilterPlanNodes = new ArrayList<FilterPlanNode>(mFilters.size());
                List<FilterPlanNode> aCollectedFilters = new ArrayList<FilterPlanNode>(mFilters.size());
                Iterator<Map.Entry<FilterPlanNode, Set<Integer>>> iter = mFilters.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<FilterPlanNode, Set<Integer>> entry = iter.next();
                    // Example: a filter requiring {3, 5} qualifies when the operators assure {1,
                    // 3, 5}. It is passed as a copy with an empty argument, its required variables
                    // as assured variables and unknown cardinality. The original is remembered for
                    // removal.
                    if (Sets.difference(entry.getValue(), operatorVars).isEmpty()) {
                        // all variables are provided by operators.
                        aFilterPlanNodes.add(entry.getKey()
                                                  .toBuilder()
                                                  .arg(PlanNodes.empty())
                                                  .assuredVars(ImmutableSet.copyOf(entry.getValue()))
                                                  .cardinality(Cardinality.UNKNOWN)
                                                  .build());
                        aCollectedFilters.add(entry.getKey());
                    }
                }

                // Combines the service flag from nested traversal with services found among this
                // scope's direct nodes.
                mSubscopeContainsService |= containsService;
                // Checks that the accumulated flag matches a direct search of the scope for a
                // qualifying service.
                assert mSubscopeContainsService == PlanNodes.find(theNode, n -> IS_SERVICE.test(n)).isPresent();
                // in case there is a service, should a robust search be performed (for example 20 best join orders)
                int topK = mSubscopeContainsService
                                    ? mTopK
                                    : 1;

                // Example: robust planning with a service in scope logs top-k = 20; without a
                // service it logs 1.
                LOGGER.debug("Perform JO with top-k = " + topK);
                final PlanNode result = mJoinOrderOptimizer.optimize(aOperatorsToProcess,
                                                                     aFilterPlanNodes,
                                                                     getJoinChoiceStrategy(),
                                                                     mContext,
                                                                     topK);

                // On failure the scope is only expanded, and the collected filters stay in
                // mFilters, so their FilterPlanNode transforms keep them above their arguments.
                if (result == null) {
                    LOGGER.debug("Could not perform JO on node {}", theNode);
                    return ScopeExpand.expand(theNode);
                }

                // Removal signals each enclosing FilterPlanNode transform that its filter now
                // lives in this scope's join tree.
                aCollectedFilters.forEach(mFilters::remove);

                // The ordered tree replaces all scans and joins of the scope as its single join.
                aBuilder.clearScans()
                        .clearJoins()
                        .join(result);
            }

            // A scope with no nodes reaches this point unchanged.
            return ScopeExpand.expand(aBuilder.build());
        }

        /**
         * The flag is cleared before the child is visited and then OR-ed with its earlier value,
         * so a service below a unary node is reported upward without losing one found before it.
         */
        @Override
        protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
            boolean serviceInSubscope = mSubscopeContainsService;
            mSubscopeContainsService = false;
            PlanNode transformedNode = super.unaryTransform(theNode);

            mSubscopeContainsService |= serviceInSubscope;
            return transformedNode;
        }

        /**
         * Each side starts with a cleared flag. Afterwards the flag is true if either side held a
         * qualifying service; any value from before this node is replaced.
         */
        @Override
        protected void binaryVisit(final BinaryPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
            currentParent(theOldNode);
            mSubscopeContainsService = false;
            final PlanNode aNode = transformChild(theBuilder.getLeft());
            boolean lhsWithService = mSubscopeContainsService;
            mSubscopeContainsService = false;
            theBuilder.left(aNode)
                      .right(transformChild(theBuilder.getRight()));

            mSubscopeContainsService = mSubscopeContainsService || lhsWithService;
            resetParent();
        }

        @Override
        protected void naryVisit(final NaryPlanNode theOldNode, final NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
            currentParent(theOldNode);
            int i = 0;
            final PlanNode[] aMutatedChildren = new PlanNode[theOldNode.getChildNodes().size()];
            boolean childWithService = false;
            Map<FilterPlanNode, Set<Integer>> previousFilter = mFilters;
            for (PlanNode aChild : theOldNode.getChildNodes()) {
                mFilters = new IdentityHashMap<FilterPlanNode, Set<Integer>>();

                mSubscopeContainsService = false;
                aMutatedChildren[i++] = transformChild(aChild);
                childWithService |= mSubscopeContainsService;
            }
            mFilters = previousFilter;
            mSubscopeContainsService = childWithService;

            theBuilder.children(new ArrayIterable<PlanNode>(aMutatedChildren));
            resetParent();
        }

        /**
         * Children are transformed first; outer joins are then handed to OptimizerUtil with the
         * current join strategy, and inner joins are returned as they are.
         */
        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            final JoinPlanNode aTransformed = (JoinPlanNode) binaryTransform(theNode);

            if (aTransformed.isOuter()) {
                return OptimizerUtil.optimizeOuterJoin(aTransformed, getJoinChoiceStrategy(), mContext);
            }
            else {
                return aTransformed;
            }
        }

        @Override
        protected PlanNode transform(final ScanNode theNode) {
            // Scans are only checked for an initialized sort type; their children are not visited.
            return OptimizerUtil.assertSortTypeInitialized(theNode, mContext);
        }

        @Override
        protected PlanNode transform(final PathPlanNode thePathNode) {
            // Path children are transformed first, then pattern terminals are joined with the
            // resulting path node.
            return JoinPathTerminals.optimize((PathPlanNode) super.transform(thePathNode), mContext);
        }
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    @Override
    public OptimizationResult optimize(final PlanNode node, final OptimizationContext cxt) throws DrasatorException {
        // The estimation cache is resized for this plan before any visit, because the visit
        // queries selectivity statistics.
        resizeEstimationCache(cxt, node);
        return super.optimize(node, cxt);
    }

    /*
     * resizes the selectivity estimation cache for the given plan if the statistics of the reader
     * in cxt are a CachingSelectivityStatistics instance.
     */
    private void resizeEstimationCache(OptimizationContext cxt, PlanNode root) {
        SelectivityStatistics stats = cxt.getReader().getStatistics();
        if (stats instanceof CachingSelectivityStatistics) {
            ((CachingSelectivityStatistics) stats).resizeCache(root);
        }
    }

    @Override
    public boolean needsUpToDateCosts() {
        // Reports that this optimizer does not need costs brought up to date before it runs.
        return false;
    }
}
