/*
 * Splits a scope's join with a union into separate joins: one source part of the scope is joined
 * with the union's join-argument-capable services, and separately with the union's other branches,
 * and the results are unioned. The nested Visitor leaves a plan unchanged when it has no such
 * service. Otherwise it flattens nested unions with FlattenUnion and rewrites scopes from the
 * innermost outwards. Hint nodes can change the strategy for their subtree, and the earlier
 * strategy is restored afterwards. Partition carries the chosen union's split children from
 * selectTarget to the cost check, and one Costs estimator fills in estimates on every node built
 * along the way.
 */
package com.selrobex.drasator.virtual.opt;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.optimizer.EmptyNodeOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.virtual.VirtualHints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Optimize joins by distributing them over unions which include joins
 * with virtual services.
 *
 * <p>
 * A union joined in a scope is chosen as target when it has service children which accept a join argument.
 * The connected part of the scope with the smallest cardinality that shares join keys with the union becomes
 * the source, which is then joined with the services and the non-service branches separately. Unless the
 * {@code ALWAYS} strategy is set, this is only done when the estimated cost is lower than a hash join.
 * </p>
 */
public class DistributeServiceJoins extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DistributeServiceJoins.class);

    /**
     * Cap on a target's qualifying services: at this count or above the scope is rebuilt from its
     * transformed joins but not distributed.
     */
    private static final int MAX_SERVICES = 100;

    public static final String NAME = "virtual.distribute.joins";

    /**
     * Strategy read from the DISTRIBUTE_JOINS hint: ALWAYS skips the cost comparison, OFF leaves
     * the hinted subtree as it is, and DEFAULT distributes only when shouldDistribute finds it
     * cheaper.
     */
    public enum Strategy {
        ALWAYS,
        DEFAULT,
        OFF
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    private static class Visitor extends OptimizingVisitor {
        private final OptimizationContext mContext;
        private final Costs mCosts;

        /**
         * Strategy for the node being visited; only transform(HintNode) changes it, and it
         * restores the value on exit.
         */
        private Strategy mStrategy = Strategy.DEFAULT;

        /**
         * Used in two places: to decide whether the pass runs at all and to split a union's
         * children into services and non-services.
         */
        private static final Predicate<PlanNode> SERVICE_JOIN_CANDIDATE = (PlanNode node) -> {
            if (node instanceof ServicePlanNode) {
                ServiceQuery sq = ((ServicePlanNode) node).getQuery();
                return sq.supportsJoinArgument() && sq.isBodySparqlQuery();
            }

            return false;
        };

        public Visitor(OptimizationContext theContext) {
            mContext = theContext;
            // Built once per visitor with scope estimation on; selectSource and shouldDistribute
            // call costOfAll on freshly built nodes so their cardinality and cost can be read.
            mCosts = Costs.newCosts(mContext.getReader(), mContext.getExecutionContext())
                          .estimateScopes()
                          .info(mContext.getPlanVarInfo())
                          .build();
        }

        @Override
        public PlanNode optimize(PlanNode theRoot) {
            // No qualifying service anywhere means nothing can be distributed, so the plan is
            // returned without even flattening unions.
            if (PlanNodes.find(theRoot, SERVICE_JOIN_CANDIDATE).isEmpty()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("No services in plan. Skip distributing joins over unions: {}.", PlanUtil.toString(theRoot));
                }
                return theRoot;
            }

            // Flattening first turns services in nested unions into direct children of one union,
            // where selectTarget can count them.
            return super.optimize(TransformingPlanNodeVisitor.transform(theRoot, new FlattenUnion()));
        }

        @Override
        protected PlanNode transform(HintNode theNode) {
            final Strategy previous = mStrategy;
            // The current strategy is passed as the fallback, so a hint node without this hint
            // inherits the enclosing strategy.
            mStrategy = Hints.getHintValue(theNode, VirtualHints.DISTRIBUTE_JOINS, mStrategy);
            try {
                // With OFF the subtree is returned untouched, so no scope below this hint is
                // rewritten either.
                return mStrategy == Strategy.OFF
                        ? theNode
                        : super.transform(theNode);
            }
            finally {
                // Restoring in finally keeps a hint's strategy from leaking to later siblings,
                // even when the transform throws.
                mStrategy = previous;
            }
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            // Joins are cleared and re-added after transformation, so inner scopes are rewritten
            // before this scope picks its target.
            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder().clearJoins();

            Streams.stream(theNode.getJoined())
                   .map(n -> transform(n, this))
                   .forEach(aBuilder::join);

            Partition target = selectTarget(aBuilder.getJoined());

            if (target == null || target.serviceCount() >= MAX_SERVICES) {
                return aBuilder.build();
            }

            // With the target removed, the join graph falls apart into connected components; each
            // component is a group of nodes joined among themselves and is a candidate source.
            final SimpleJoinGraph aJoinGraph = new SimpleJoinGraph(aBuilder.getAllNodes());
            aJoinGraph.removePlanNode(target.getTarget());

            Pair<PlanNode, PlanNode> sourcePartition = selectSource(GraphUtils.getConnectedComponents(aJoinGraph.getGraph()), target.getTarget());
            // An empty source means no component shares join keys with the union while being safe
            // to correlate, so the scope stays a plain join.
            if (sourcePartition.first.getType() != PlanNodeType.Empty) {
                PlanNode source = sourcePartition.first;

                OptimizingVisitor coalescer = new CoalesceVirtualServiceQueries.Visitor(mContext);

                PlanNode newScope = PlanNodes.scopeOf(source, PlanNodes.unionReduced(target.getServices()));
                // The service side is coalesced before the cost check; shouldDistribute compares
                // it with the uncoalesced scope to pick which estimate to use.
                newScope = TransformingPlanNodeVisitor.transform(newScope, coalescer);

                if (mStrategy == Strategy.ALWAYS || shouldDistribute(source, target, newScope)) {
                    LOGGER.debug("Distributing join over union with strategy: " + mStrategy);

                    // This list receives the service scope and, only when the union has
                    // non-service branches, one scope joining the source with them.
                    Collection<PlanNode> newScopes = new ArrayList<>(target.serviceCount() + 1);
                    newScopes.add(newScope);

                    if (!target.getNonServices().isEmpty()) {
                        // This scope goes through the visitor again, so its joined parts get the
                        // same scope rewrite.
                        newScopes.add(transform(PlanNodes.scopeOf(source, PlanNodes.unionReduced(target.getNonServices())), this));
                    }

                    PlanNode distributedJoin = new EmptyNodeOptimize().optimizeNode(PlanNodes.unionReduced(newScopes), mContext);

                    // Components not used as source stay joined with the distributed union in an
                    // outer scope; without any, the union replaces the scope on its own.
                    return sourcePartition.second.getType() == PlanNodeType.Empty
                            ? distributedJoin
                            : PlanNodes.scopeOf(distributedJoin, sourcePartition.second);
                }
                else {
                    LOGGER.debug("Distributing join over union considered too expensive.");
                }
            }

            return aBuilder.build();
        }

        /**
         * Picks the union with the most qualifying services; the first union with at least one
         * wins ties. Example: unions with 0, 2, 2 and 3 services choose the one with 3; with only
         * 2 and 2, the first.
         */
        private Partition selectTarget(final Iterable<PlanNode> theCandidates) {
            Partition result = null;

            for (PlanNode node : theCandidates) {
                if (node instanceof UnionPlanNode) {
                    Partition partitionCandidate = new Partition(node);
                    for (PlanNode child : ((UnionPlanNode) node).getChildNodes()) {
                        if (SERVICE_JOIN_CANDIDATE.test(child)) {
                            partitionCandidate.addService((ServicePlanNode) child);
                        }
                        else {
                            partitionCandidate.addNonService(child);
                        }
                    }

                    if ((result == null && !partitionCandidate.getServices().isEmpty()) || (result != null && result.serviceCount() < partitionCandidate.serviceCount())) {
                        result = partitionCandidate;
                    }
                }
            }

            if (result != null && LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found target services: " + result.getServices());
            }

            return result;
        }

        /**
         * Components with no join keys to the target, or unsafe to correlate on the assured
         * variables they share with it, are rejected. Among the rest the lowest estimated
         * cardinality wins, and ties keep the earlier one. Example: A with cardinality 10 becomes
         * source, then B with 5 replaces it and A's nodes move to the remainder. Returns the
         * source (or empty) and a scope of all remaining nodes (or empty).
         */
        private Pair<PlanNode, PlanNode> selectSource(Set<Set<PlanNode>> theCandidates, PlanNode theTarget) {

            PlanNode source = PlanNodes.empty();
            Set<PlanNode> nonSource = new HashSet<>();

            for (Set<PlanNode> nodes : theCandidates) {
                PlanNode scope = PlanNodes.scopeOf(nodes);

                if (!OptimizerUtil.getJoinKeys(scope, theTarget).iterator().hasNext()
                    || !OptimizerUtil.safeToCorrelate(scope, Sets.intersection(scope.getAssuredVars(), theTarget.getAssuredVars()))) {
                    nonSource.addAll(nodes);
                }
                else {
                    // Estimates the new scope so its cardinality is set before the comparison
                    // below.
                    mCosts.costOfAll(scope);

                    if (source.getType() == PlanNodeType.Empty) {
                        source = scope;
                    }
                    else if (scope.getCardinality().value() < source.getCardinality().value()) {
                        // The displaced source's nodes go back into the remainder so they stay in
                        // the plan.
                        nonSource.addAll(((ScopeNode) source).getAllNodes());
                        source = scope;
                    }
                    else {
                        nonSource.addAll(nodes);
                    }
                }
            }

            if (LOGGER.isDebugEnabled() && source.getType() != PlanNodeType.Empty) {
                LOGGER.debug("Found source nodes to distribute: " + source);

                if (!nonSource.isEmpty()) {
                    LOGGER.debug("Nodes which may not distributed: " + nonSource);
                }
            }

            return Pair.create(source, nonSource.isEmpty() ? PlanNodes.empty() : PlanNodes.scopeOf(nonSource));
        }

        /**
         * Compares the cost of a hash join of the source with the whole union against the cost of
         * joining the source with the non-service branches and with the (coalesced) services.
         */
        private boolean shouldDistribute(PlanNode source, Partition target, PlanNode coalesced) {
            // Baseline: the source hash-joined with the whole, undistributed union.
            PlanNode hashJoin = PlanNodes.join()
                                         .left(source)
                                         .right(target.getTarget())
                                         .hash()
                                         .build();

            mCosts.costOfAll(hashJoin);

            // cost of joining the non-service branches
            double distributionCost = 0.0;
            if (!target.getNonServices().isEmpty()) {
                PlanNode remainingJoin = PlanNodes.scopeOf(source, PlanNodes.unionReduced(target.getNonServices()));
                mCosts.costOfAll(remainingJoin);
                distributionCost += remainingJoin.getCost();
            }

            PlanNode scope = PlanNodes.scopeOf(source, PlanNodes.unionReduced(target.getServices()));
            // When coalescing changed the plan, its cost is used directly; otherwise the services
            // are estimated as one service join taking the source as argument, scaled by a penalty
            // for an unreliable source cardinality.
            if (!scope.equals(coalesced)) {
                mCosts.costOfAll(coalesced);
                distributionCost += coalesced.getCost();
            }
            else {
                PlanNode serviceJoin = PlanNodes.serviceJoin()
                                                .serviceNodes(new ArrayList<>(target.getServices()))
                                                .arg(source)
                                                .build();
                mCosts.costOfAll(serviceJoin);
                distributionCost += getAccuracyPenalty(source.getCardinality()) * serviceJoin.getCost();
            }

            // Distribution must be strictly cheaper. Example: hash join 100, non-service join 40,
            // service join 50 with a PROBABLY_ACCURATE source gives 40 + 1.1 × 50 = 95, so it
            // distributes; with the 1.2 penalty the total is 100 and the hash join is kept.
            return distributionCost < hashJoin.getCost();
        }

        /**
         * Less reliable source cardinalities inflate the service-join estimate, so distribution
         * based on a guess needs a wider margin over the hash join.
         */
        private double getAccuracyPenalty(Cardinality theCardinality) {
            switch (theCardinality.accuracy()) {
                case VERIFIED:
                case INJECTED:
                case ACCURATE:
                case MOSTLY_ACCURATE:
                    return 1.0;
                case PROBABLY_ACCURATE:
                    return 1.1;
                default:
                    return 1.2;
            }
        }
    }

    /**
     * Splits one union's children into qualifying services and everything else; built in
     * selectTarget and read when building the distributed scopes and comparing costs.
     */
    private static final class Partition {
        private final PlanNode mTarget;

        private final Set<ServicePlanNode> mServices;
        private final Set<PlanNode> mNonServices;

        public Partition(PlanNode theTarget) {
            mTarget = theTarget;
            // Hash sets collapse equal children, so serviceCount counts distinct services and the
            // cap applies to that count.
            mServices = new HashSet<>();
            mNonServices = new HashSet<>();
        }

        int serviceCount() {
            return getServices().size();
        }

        public PlanNode getTarget() {
            return mTarget;
        }

        public Set<ServicePlanNode> getServices() {
            return mServices;
        }

        public Set<PlanNode> getNonServices() {
            return mNonServices;
        }

        public boolean addService(ServicePlanNode theNode) {
            return mServices.add(theNode);
        }

        public boolean addNonService(PlanNode theNode) {
            return mNonServices.add(theNode);
        }
    }

    private static final class FlattenUnion extends TransformingPlanNodeVisitor {
        /**
         * Pulls the children of nested unions up into this union
         */
        @Override
        protected PlanNode transform(UnionPlanNode theNode) {
            UnionPlanNode.UnionPlanNodeBuilder aBuilder = theNode.toBuilder();
            // keep this union as the current parent while transforming its children
            currentParent(theNode);
            // A child that comes back as a union is spliced in one level deep; children are
            // transformed first, so deeper nesting is already flat. Example: union(a, union(b,
            // union(c))) becomes union(a, b, c).
            List<PlanNode> aMutatedChildren = new ArrayList<>();
            for (PlanNode aChild : theNode.getChildNodes()) {
                cleanup();
                PlanNode aMutatedChild = transformChild(aChild);
                if (aMutatedChild instanceof UnionPlanNode) {
                    aMutatedChildren.addAll(((UnionPlanNode) aMutatedChild).getChildNodes());
                }
                else {
                    aMutatedChildren.add(aMutatedChild);
                }
            }
            aBuilder.children(aMutatedChildren);
            resetParent();

            return aBuilder.build();
        }

        /**
         * Do not descend into services
         */
        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // Returning without visiting the children leaves unions inside a service's own plan
            // unflattened.
            return theNode;
        }
    }
}
