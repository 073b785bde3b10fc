/*
 * Rebuilds a query plan bottom-up and attaches externally supplied estimates to nodes that match a
 * lookup map keyed by the input plan's nodes. One visitor sets injected cardinalities. The other
 * stores a distinct-values estimation function in matching service nodes' query options. Both
 * share the flag mInjected, which the base visitor saves, clears and merges around each child so
 * it tells whether the subtree just built held an injection. Any ancestor of an injected node that
 * is not itself a key gets an unknown cardinality.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQueryOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Utilities to inject pre-calculated cardinality values for specific plan nodes into query plans
 */
public class CardinalityInjection {

    /**
     * Injects planNode&rarr;cardinality pairs contained in {@code thePlannodesToInject} into {@code thePlanNode}.
     * Injected cardinalities are marked as {@link Accuracy#INJECTED}; nodes that contain descendants with injected
     * cardinalities get an unknown cardinality.
     */
    public static PlanNode injectCardinality(final PlanNode thePlanNode, final Map<PlanNode, Function<PlanNode, Cardinality>> thePlannodesToInject) {

        // Keys are looked up with the input plan's nodes, while each function is applied to the
        // rebuilt copy; an empty map returns the input plan itself.
        return !thePlannodesToInject.isEmpty() ? TransformingPlanNodeVisitor.transform(thePlanNode, new CardinalityValueInjectionVisitor(thePlannodesToInject)) : thePlanNode;
    }

    /**
     * Injects {@link ServicePlanNode plan nodes} for {@code SERVICE} clauses and their respective distinct values, used for
     * join cardinality estimation into {@code thePlanNode} .Nodes that contain descendants of injected plan nodes get an
     * unknown cardinality.
     */
    public static PlanNode injectServiceQueryDistinctValuesEstimation (final PlanNode thePlanNode,
                                                                       final Map<ServicePlanNode, ServiceQuery.DistinctValuesEstimationFunction> thePlannodesToInject) {

        return !thePlannodesToInject.isEmpty() ? TransformingPlanNodeVisitor.transform(thePlanNode, new ServiceQueryJoinInjectionVisitor(thePlannodesToInject)) : thePlanNode;
    }

    /**
     * Base class for visitors that inject information into plan nodes for cardinality estimation.
     */
    private abstract static class CardinalityInjectionVisitor extends TransformingPlanNodeVisitor {
        /**
         * True once an injection happened in the subtree most recently transformed; the visit
         * methods scope it per child and OR the results together.
         */
        protected boolean mInjected = false;

        /**
         * Receives the input node, used as the map key, and its rebuilt copy, and returns the node
         * placed in the new plan.
         */
        abstract PlanNode inject(final PlanNode theOriginalNode, final PlanNode theTransformedNode);

        @Override
        protected PlanNode defaultTransform(final PlanNode theNode) {
            // Nodes without special handling are rebuilt through their builder, so the new plan
            // holds copies rather than the input nodes.
            return inject(theNode, theNode.toBuilder().build());
        }

        @Override
        protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
            final PlanNode transformed = super.unaryTransform(theNode);
            return inject(theNode, transformed);
        }

        @Override
        protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
            final PlanNode transformed = super.binaryTransform(theNode);
            return inject(theNode, transformed);
        }

        @Override
        protected PlanNode naryTransform(final NaryPlanNode theNode) {
            final PlanNode transformed = super.naryTransform(theNode);
            return inject(theNode, transformed);
        }

        @Override
        protected PlanNode transform(final ServicePlanNode theNode) {
            // The query is rebuilt too, giving the copy its own query object on which injection
            // may later set options.
            final ServicePlanNode transformedServiceNode = theNode.toBuilder().query(theNode.getQuery().toBuilder().build()).build();
            return inject(theNode, transformedServiceNode);
        }

        @Override
        protected PlanNode transform(final ServiceJoinPlanNode theNode) {
            // The argument goes first, so mInjected afterwards reports injections below it.
            final PlanNode transformedArg = transform(theNode.getArg(), this);

            // we are injecting distinct values estimation functions for all service nodes at once, so "reset" the mInjected flag while visiting the service nodes.
            boolean childInjected = mInjected;
            mInjected = false;
            final List<ServicePlanNode> transformedServiceNodes = new ArrayList<>(theNode.getServiceNodes().size());
            for(final ServicePlanNode aServicePlanNode : theNode.getServiceNodes()) {
                transformedServiceNodes.add((ServicePlanNode) inject(aServicePlanNode,
                        aServicePlanNode.toBuilder()
                                .query(aServicePlanNode.getQuery().toBuilder().build())
                                .build()));
            }
            // Restores the argument's flag, so the join and its ancestors see injections from the
            // argument as well as from any service node.
            mInjected |= childInjected;

            PlanNode transformedJoin = inject(theNode, theNode.toBuilder().serviceNodes(transformedServiceNodes).arg(transformedArg).build());
            // A join whose own cardinality was injected keeps it even when the argument held
            // injections.
            if(childInjected && !transformedJoin.getCardinality().isInjected()) {
                return transformedJoin.setCardinality(Cardinality.UNKNOWN);
            }
            return transformedJoin;
        }

        @Override
        protected void binaryVisit(final BinaryPlanNode theOldNode, final BinaryPlanNodeBuilder<?> theBuilder) {
            currentParent(theOldNode);

            // visit left argument and track whether any injections have been performed
            final PlanNode aNode= transformChild(theBuilder.getLeft());
            // The flag after the left child also keeps any value it held on entry; it is saved and
            // cleared so the right child is observed on its own.
            boolean leftInjected = mInjected;
            mInjected = false;

            // visit right argument and track whether any injections have been performed
            theBuilder.left(aNode).right(transformChild(theBuilder.getRight()));
            // Example: with only the left scan in the map, leftInjected is true and the right
            // child leaves false, so the OR yields true and inject later marks this node unknown.
            mInjected |= leftInjected;
            resetParent();
        }

        @Override
        protected void naryVisit(final NaryPlanNode theOldNode, final NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
            currentParent(theOldNode);
            int i = 0;
            final PlanNode[] aMutatedChildren = new PlanNode[theOldNode.getChildNodes().size()];
            // Starts from the incoming flag; each child runs with a cleared flag and its result is
            // ORed in, so one injected child out of three still leaves it true.
            boolean injectedInChild = mInjected;
            for (PlanNode aChild : theOldNode.getChildNodes()) {
                mInjected = false;
                aMutatedChildren[i++] = transformChild(aChild);
                injectedInChild |= mInjected;
            }
            mInjected = injectedInChild;
            theBuilder.children(new ArrayIterable<>(aMutatedChildren));
            resetParent();
        }
    }

    /**
     * Inject cardinality value estimation functions into plan nodes.
     */
    private static class CardinalityValueInjectionVisitor extends CardinalityInjectionVisitor {

        private final Map<PlanNode, Function<PlanNode, Cardinality>> mInjectedCardinalities;

        private CardinalityValueInjectionVisitor(final Map<PlanNode, Function<PlanNode, Cardinality>> theInjectedCardinalities) {
            super();
            mInjectedCardinalities = theInjectedCardinalities;
        }

        @Override
        PlanNode inject(final PlanNode theOriginalNode, final PlanNode theTransformedNode) {
            final Function<PlanNode, Cardinality> injectionFunction = mInjectedCardinalities.get(theOriginalNode);
            if (injectionFunction != null) {
                mInjected = true;
                // Only the numeric value of the supplied cardinality is kept, re-wrapped with
                // INJECTED accuracy (tested by the service-join check), and the cost becomes
                // positive infinity.
                return theTransformedNode
                        .setCardinality(Cardinality.of(injectionFunction.apply(theTransformedNode).value(), Accuracy.INJECTED))
                        .setCost(Double.POSITIVE_INFINITY);
            }
            else if (mInjected) {
                // Example: for join(A, B) with only A in the map, the flag is still true when the
                // join arrives, so its cardinality becomes unknown.
                theTransformedNode.setCardinality(Cardinality.UNKNOWN);
            }
            return theTransformedNode;
        }

    }

    /**
     * Inject plan node&rarr;distinct value estimation function pairs into service nodes.
     */
    private static class ServiceQueryJoinInjectionVisitor extends CardinalityInjectionVisitor {

        private final Map<ServicePlanNode, ServiceQuery.DistinctValuesEstimationFunction> mInjectedEstimationFunctions;

        private ServiceQueryJoinInjectionVisitor(final Map<ServicePlanNode, ServiceQuery.DistinctValuesEstimationFunction> theInjectedEstimationFunctions) {
            super();
            mInjectedEstimationFunctions = theInjectedEstimationFunctions;
        }

        @Override
        PlanNode inject(final PlanNode theOriginalNode, final PlanNode theTransformedNode) {
            final ServiceQuery.DistinctValuesEstimationFunction fallbackEstimationFunction = mInjectedEstimationFunctions.get(theOriginalNode);
            if (fallbackEstimationFunction != null) {
                mInjected = true;
                // The cast holds because the keys are service nodes; the option is set on another
                // copy of the query, not on the one from the input node.
                final ServiceQuery injectedServiceQuery = ((ServicePlanNode) theTransformedNode).getQuery().toBuilder().build();
                injectedServiceQuery.getOptions().set(ServiceQueryOptions.DEFAULT_DISTINCT_VALUES_ESTIMATION, fallbackEstimationFunction);

                // Unlike the value visitor, the injected service node itself gets an unknown
                // cardinality.
                return ((ServicePlanNode)theTransformedNode).toBuilder().query(injectedServiceQuery).cardinality(Cardinality.UNKNOWN).build();
            }
            else if (mInjected) {
                theTransformedNode.setCardinality(Cardinality.UNKNOWN);
            }
            return theTransformedNode;
        }

    }

}
