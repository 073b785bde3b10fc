/*
 * Applies cardinality hints from hint nodes to the plan, but only when the reader's statistics are
 * a CachingSelectivityStatistics; otherwise the plan is returned unchanged. In the main plan, a
 * known hinted cardinality is stored in the statistics for every node of the hinted subtree.
 * Inside service bodies, a separate visitor sets the cardinality directly on the hint node and its
 * argument, capped by a slice's limit. Either way, the hint node is dropped when the cardinality
 * hint was its only hint, and fromHint turns hint levels into numbers.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.index.statistics.CachingSelectivityStatistics;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.AlgebraicVisitor;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.query.hints.CoreHints;

import java.util.EnumSet;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * An optimizer that processes {@link com.selrobex.drasator.plan.HintNode hint nodes} carrying a cardinality hint.
 */
@OptionalOptimizer
public final class HandleCardinalityHints extends VisitingPlanNodeOptimizer {

    public static final Option<Cardinality> CARDINALITY_HINT = Option.create("cardinality.hint", Cardinality.UNKNOWN);

    @Override
    public String name() {
        return "hints.cardinality";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {

        SelectivityStatistics statistics = theContext.getReader()
                                                     .getStatistics();
        // Without caching statistics, the returned visitor's optimize gives back the root it
        // receives, so the hints stay in the plan.
        if (!(statistics instanceof CachingSelectivityStatistics)) {
            return new OptimizingVisitor() {
                @Override
                public PlanNode optimize(final PlanNode root) {
                    return root;
                }
            };
        }

        // The flags make this visitor also handle EXISTS parts and service bodies.
        return new OptimizingVisitor(EnumSet.of(OptimizingVisitor.Flag.OPTIMIZE_EXISTS,
                                                OptimizingVisitor.Flag.OPTIMIZE_SERVICE_BODY)) {

            private final CachingSelectivityStatistics mStatistics = (CachingSelectivityStatistics) statistics;

            @Override
            protected PlanNode transform(final HintNode node) {
                // The argument is transformed first, so hints nested inside it are handled before
                // this one.
                PlanNode arg = TransformingPlanNodeVisitor.transform(node.getArg(), this);

                Cardinality cardinality = fromHint(node, theContext);
                if (!cardinality.isKnown()) {
                    // if the cardinality is not known, there is nothing we want to do with this node and we will
                    // just return it.
                    return node.toBuilder().arg(arg).build();
                }
                // set the cardinality of all nodes in the scope of the argument
                Set<PlanNode> scope = ImmutableSet.copyOf(AlgebraicVisitor.unroll(arg).getAllNodes());
                mStatistics.set(scope, cardinality);
                if (scope.size() == 1) {
                    scope.iterator().next().setCardinality(cardinality);
                }

                // if it is the last hint we will remove the hint node.
                if (node.hints().size() == 1) {
                    return arg;
                }
                // When other hints are present, the hint node is kept over the transformed
                // argument.
                return node.toBuilder().arg(arg).build();
            }

            @Override
            protected ServicePlanNode transformServiceBody(final ServicePlanNode.ServicePlanNodeBuilder builder, final LogicalServiceQuery query) {
                // The body is handled by the separate service body visitor, and the resulting
                // body's cardinality becomes the service node's cardinality.
                PlanNode aTransformed = transform(query.body(), getServiceBodyVisitor(theContext));
                return builder.query(query.replaceBody(aTransformed))
                                                                    .cardinality(aTransformed.getCardinality())
                                                                    .build();
            }
        };
    }


    private OptimizingVisitor getServiceBodyVisitor(final OptimizationContext theContext) {
        return new OptimizingVisitor(EnumSet.of(OptimizingVisitor.Flag.OPTIMIZE_EXISTS, OptimizingVisitor.Flag.OPTIMIZE_SERVICE_BODY)) {
            @Override
            protected PlanNode transform(final HintNode node) {
                // Unlike the main visitor, this one uses the argument without transforming it and
                // changes the nodes in place instead of rebuilding them.
                PlanNode arg = node.getArg();
                Cardinality cardinality = fromHint(node, theContext);

                if (!cardinality.isKnown())
                    return node; // the hint node is kept as is

                if (arg instanceof SlicePlanNode) { // the limit bounds the cardinality
                    // Example: a hint of 1000 over a slice with limit 10 gives a verified
                    // cardinality of 10.
                    cardinality = Cardinality.verified((long) Math.min(cardinality.value(), ((SlicePlanNode) arg).getLimit()));
                }

                arg.setCardinality(cardinality);
                node.setCardinality(cardinality);

                // if it is the last hint we will remove the hint node.
                if (node.hints().size() == 1) {
                    return arg;
                }
                // The cardinality entry is removed so that only the remaining hints stay on the
                // node.
                node.hints().remove("cardinality");
                return node;
            }
        };
    }

    private static Cardinality fromHint(HintNode node, OptimizationContext context) {
        // The LOW level maps to 100, and every other level maps to the reader's estimated size.
        return CoreHints.getCardinality(node.hints(), c -> {
            switch (c) {
            case LOW:
                return 100L;
            default:
                return context.getReader().estimatedSize();
            }
        });
    }
}
