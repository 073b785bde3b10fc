/*
 * Chooses a start pattern for each unfixed property path in a scope whose start and end are both
 * variables, using cardinality estimates. The visitor first transforms the scope through its
 * superclass. For each qualifying path it calls tryInline, which seeds a PatternSelector with
 * nodes joined to the path and gives it a size threshold of three and the path's own estimated
 * cardinality as a cardinality threshold. mustBeJoined prices candidate sets that cannot leave the
 * scope above that threshold. A chosen set moves inside the path node, which is then marked fixed,
 * and its nodes are removed from the scope.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Property path optimizer that selects path start nodes using cost estimation.
 */
@OptionalOptimizer
public class PropertyPathStartNodeOptimizer extends VisitingPlanNodeOptimizer {

    static final String NAME = "property.paths.start";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext context) {
        return new Visitor(context);
    }

    /**
     * A plan node visitor that performs the actual optimization.
     */
    private static final class Visitor extends MultiplicityAwareOptimizer {

        private final OptimizationContext mContext;

        /**
         * Root of the whole plan, captured at construction; mustBeJoined searches it for other
         * uses of a candidate's variables.
         */
        private final PlanNode mRoot;

        /**
         * Set once any rewrite absorbed sibling nodes into a path, reported through updatedVars
         * and never reset.
         */
        private boolean mShouldUpdateVarInfo = false;

        Visitor(OptimizationContext context) {
            mContext = context;
            mRoot = context.getExecutionContext().getPlan().getNode();
        }

        @Override
        protected boolean updatedVars() {
            return mShouldUpdateVarInfo;
        }

        /**
         * Only the first property-path child decides the answer, and later paths in the same scope
         * are not examined. It returns true if that path is not fixed, has no start pattern yet,
         * and has variable start and end.
         */
        private boolean hasRelevantPropertyPath(ScopeNode scope) {
            for(PlanNode child : scope.getJoined()) {
                if (child instanceof PropertyPathPlanNode) {
                    PropertyPathPlanNode pp = (PropertyPathPlanNode) child;
                    return !pp.getEvaluationInfo().isFixed()
                            && pp.getEvaluationInfo().getPathStartNodes() == null
                            && pp.getPathStart().isVariable()
                            && pp.getPathEnd().isVariable();
                }
            }
            return false;
        }

        @Override
        protected PlanNode transform(ScopeNode scope) {
            // Nested content is rewritten first, so the checks below run on the transformed scope.
            PlanNode transformed = super.transform(scope);
            if (transformed instanceof ScopeNode && hasRelevantPropertyPath((ScopeNode) transformed)) {
                Set<PlanNode> toRemove = Sets.newHashSet(), toAdd = Sets.newHashSet();
                scope = (ScopeNode) transformed;
                for(PlanNode child : scope.getJoined()) {
                    // Every child is costed before any rewrite, so the path cardinality that
                    // tryInline reads as its selection bound has been estimated.
                    mContext.getCosts().costOf(child);
                    if (child instanceof PropertyPathPlanNode) {
                        PropertyPathPlanNode ppNode = (PropertyPathPlanNode) child;
                        if (!ppNode.getPathStart().isConstant()
                                && !ppNode.getPathEnd().isConstant()
                                && !ppNode.getEvaluationInfo().isFixed()) {
                            PropertyPathPlanNode optimized = tryInline(ppNode, scope);
                            // tryInline returns the very same node when nothing was selected, so
                            // identity is enough to skip it.
                            if (optimized == child) {
                                continue;
                            }
                            PlanNode startPattern = optimized.getEvaluationInfo().getPathStartNodes();
                            toAdd.add(optimized);
                            toRemove.add(child);
                            // The start pattern is one node or a scope of several; wrapping it
                            // lets all of its nodes be dropped here, since they now live inside
                            // the path node.
                            toRemove.addAll(PlanNodes.scopeOrNodeWrapped(startPattern).getAllNodes());
                        }
                    }
                }
                if (toAdd.isEmpty()) {
                    return scope;
                }
                else {
                    // toRemove always holds the original path, so a size above one means sibling
                    // nodes were absorbed and variable info must be recomputed.
                    mShouldUpdateVarInfo |= toRemove.size() > 1;
                    ScopeNode.ScopeNodeBuilder builder = scope.toBuilder();
                    toRemove.forEach(builder::removeJoin);
                    toAdd.forEach(builder::join);
                    return builder.build();
                }
            }
            else {
                return transformed;
            }
        }

        /**
         * Returns ppNode unchanged when the selector picks nothing. Otherwise it returns a copy
         * whose evaluation info carries the chosen start pattern, a reversal flag and fixed set to
         * true.
         */
        private PropertyPathPlanNode tryInline(PropertyPathPlanNode ppNode, ScopeNode scope) {
            QueryTerm start = PlanNodes.getPathStart(ppNode);
            QueryTerm end = PlanNodes.getPathEnd(ppNode);
            QueryTerm context = ppNode.getContext();

            // Trial paths are costed with this separate, scope-estimating Costs rather than the
            // context's.
            Costs costs = Costs.newCosts(mContext.getExecutionContext()).estimateScopes().build();
            CancelCheck cancel = mContext.getExecutionContext().getMonitor();

            // Serves as the selector's cardinality threshold and, plus one, as the price of
            // forbidden candidates; an estimate of 1000.9 truncates to 1000, so forbidden sets
            // cost 1001.
            long maxCardinality = (long)ppNode.getCardinality().value();
            final int MAX_SIZE = 3;

            List<? extends PlanNode> searchSpace = getNodes(scope, ppNode);

            // These builders are shared and mutated by every estimator call; each call sets
            // startPattern, reversed and cardinality again, so one candidate's values do not carry
            // over to the next.
            PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder = ppNode.toBuilder();
            PropertyPathEvaluationInfo.Builder viBuilder = ppNode.getEvaluationInfo().toBuilder();

            // A single candidate becomes the start pattern directly, while several are wrapped in
            // a scope. The path runs reversed when any candidate assures the end variable.
            // Cardinality is reset to UNKNOWN before costing, and the value costOf leaves on the
            // node is returned truncated.
            ToLongFunction<Set<PlanNode>> cardinalityEstimator = nodes -> {
                PropertyPathPlanNode pp = builder
                        .evaluationInfo(viBuilder
                                        .startPattern(nodes.size() == 1 ? nodes.iterator().next() : PlanNodes.scopeOf(nodes))
                                        .reversed(nodes.stream().anyMatch(n -> n.getAssuredVars().contains(ppNode.getPathEnd().getName())))
                                        .build())
                        .cardinality(Cardinality.UNKNOWN).build();
                costs.costOf(pp);
                return (long) pp.getCardinality().value();
            };


            // Candidates that mustBeJoined forbids skip the estimator and are priced one above the
            // threshold handed to the selector.
            Set<PlanNode> startPattern = new PatternSelector(nodes -> {
                    if (mustBeJoined(nodes, start, end, context)) {
                        return maxCardinality + 1;
                    } else {
                        return cardinalityEstimator.applyAsLong(nodes);
                    }
                } ,
                    ppNode,  MAX_SIZE, maxCardinality
            ).select(searchSpace, cancel);

            if (startPattern.isEmpty()) {
                return ppNode;
            }

            PlanNode pathStarts = asNode(startPattern);

            // The chosen nodes are about to be removed from the scope, so the set must not be one
            // mustBeJoined forbids.
            assert ! mustBeJoined(startPattern, start, end, context);

            // Reversal holds only when the path was not already reversed and the pattern does not
            // assure the start variable. A pattern binding only the end of an unreversed path
            // gives true, while an already reversed path becomes unreversed. Being fixed keeps
            // later passes from reselecting.
            return ppNode.toBuilder()
                    .evaluationInfo(
                            ppNode.getEvaluationInfo().toBuilder()
                                    .startPattern(pathStarts)
                                    .reversed(!ppNode.getEvaluationInfo().isReversed()
                                            && !pathStarts.getAssuredVars().contains(start.getName()))
                                    .fixed(true)
                                    .build()
                    ).build();
        }

        /**
         * Returns true when the set cannot be taken out of the scope. That happens when it binds
         * both endpoints, when block-based evaluation would meet repeated join-key values for an
         * endpoint, or when a non-endpoint variable is projected or used elsewhere in the plan.
         */
        private boolean mustBeJoined(Set<PlanNode> pathStarts, QueryTerm start, QueryTerm end, QueryTerm context) {
            // -1 means no endpoint variable seen yet; afterwards it holds the endpoint the set
            // binds.
            int startVar = -1;
            Set<Integer> otherVars = Sets.newHashSet();

            QueryExecutors executor = mContext.getExecutionContext().getSuggestedExecutor();

            for(PlanNode node : pathStarts) {
                for(int var:node.getAllVars()) {
                    if (var == start.getName() || var == end.getName()) {
                        // A second, different endpoint means the set touches both start and end,
                        // for example one node binding start 3 and another binding end 7.
                        if (startVar >= 0 && startVar != var) {
                            return true;
                        }
                        startVar = var;
                        // Block-based evaluation is assumed for any non-legacy executor when the
                        // path has no context.
                        boolean blockBasedEval = executor != QueryExecutors.LEGACY && context == null;
                        if (blockBasedEval && !MergeJoinOptimize.areJoinKeyValuesDistinct(node, var, mContext.getReader().hasSingleContext())) {
                            return true;
                        }
                    }
                    else {
                        otherVars.add(var);
                    }
                }
            }

            // A variable graph context is shared with the path node itself, so it is not counted
            // as a variable that would be lost.
            if (Expressions.isVariable(context)) {
                otherVars.remove(context.getName());
            }

            // Every candidate set must bind at least one endpoint; otherwise checkArgument throws
            // IllegalArgumentException.
            Preconditions.checkArgument(startVar >= 0, "Incorrect property path optimization, please report the query to support and add #pragma optimizer.property.paths.start to the query as a workaround.");

            // These variables would vanish from the scope once the set is absorbed into the path.
            // The set must therefore stay joined if any of them is projected or appears under
            // mRoot outside the set.
            return otherVars.stream().anyMatch(mContext.getPlanVarInfo()::isInProjection)
                    || PlanUtil.areUsedElsewhere(otherVars, mRoot, pathStarts);
        }

        /**
         * The search space is every scope node, including ppNode itself, minus other property
         * paths that have no constant end. Each kept node is mapped through the context's
         * costOfAll and copied into an immutable list.
         */
        private List<? extends PlanNode> getNodes(ScopeNode scope, PropertyPathPlanNode ppNode) {
            return ImmutableList.copyOf(
                    Iterables.transform(
                            Iterables.filter(
                                    scope.getAllNodes(),
                                    node -> (node != ppNode && node.getType() == PlanNodeType.PropertyPath)
                                                    ? ((PropertyPathPlanNode) node).getPathStart().isConstant() || ((PropertyPathPlanNode) node).getPathEnd().isConstant()
                                                    : true),
                            mContext.getCosts()::costOfAll));
        }


        /**
         * Mirrors the estimator's wrapping: one node as is, several as a scope.
         */
        private static PlanNode asNode(Set<PlanNode> pattern) {
            return pattern.size() == 1 ? pattern.iterator().next() : PlanNodes.scopeOf(pattern);
        }
    }

    /**
     * Supplies the initial candidate sets for the inherited subset search.
     */
    private static final class PatternSelector extends MinCardinalityMinSubsetSelector {

        PatternSelector(ToLongFunction<Set<PlanNode>> estimator, PropertyPathPlanNode center, int sizeThreshold, long cardinalityThreshold) {
            super(estimator, center, sizeThreshold, cardinalityThreshold);
        }

        @Override
        void initial(Iterable<? extends PlanNode> scope, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
            // first, all directly joined nodes
            PropertyPathPlanNode center = (PropertyPathPlanNode) mCenter;
            int start = center.getPathStart().getName(), end = center.getPathEnd().getName();
            // The search is seeded with one singleton per node joined to the center in the join
            // graph. With a variable context, only joined nodes assuring the start or end qualify,
            // so a node linked only through the graph variable is not offered.
            scopeGraph.getJoinedNodes(center).forEach(joined -> {
                if (!Expressions.isVariable(center.getContext()) || joined.getAssuredVars().contains(start) || joined.getAssuredVars().contains(end)) {
                    consumer.accept(ImmutableSet.of(joined));
                }
            });
        }
    }
}
