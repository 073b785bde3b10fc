/*
 * Pushes the limit and offset of a slice down into an ordering directly beneath it, optionally
 * through one projection, so the ordering node receives the slice bounds while the slice itself
 * stays in the plan above it. The anonymous visitor rewrites only slice nodes that have a limit;
 * all other nodes go through the default transformation.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.OrderLimitOffsetPlanNodeImpl;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

/**
 * Optimization to implement limit push-down.
 */
@OptionalOptimizer
final class OrderByOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "orderby.limit";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {

            // Builds a new order node from the old node's ordering and argument plus the slice's
            // offset and limit, leaving the old node untouched.
            private OrderPlanNode push(OrderPlanNode theOrder, Slice theSlice) {
                return new OrderLimitOffsetPlanNodeImpl(theOrder.getOrder(), theOrder.getArg(), theSlice.getOffset(), theSlice.getLimit(), Double.POSITIVE_INFINITY);
            }

            @Override
            protected PlanNode transform(SlicePlanNode theSlice) {

                // Slices without a limit are not rewritten, though the default transformation
                // still descends into their arguments.
                if (!theSlice.hasLimit()) {
                    return super.transform(theSlice);
                }

                // The argument is transformed first, so slices nested deeper in the plan are
                // rewritten before the shape checks below inspect the result.
                PlanNode aArg = TransformingPlanNodeVisitor.transform(theSlice.getArg(), this);

                if (aArg instanceof OrderPlanNode) {
                    // push the limit and offset of the slice into the order
                    aArg = push((OrderPlanNode) aArg, theSlice);
                }
                else if (aArg instanceof ProjectionPlanNode) {
                    ProjectionPlanNode aProjection = (ProjectionPlanNode) aArg;

                    // Only a projection whose immediate argument is an order is handled; any other
                    // shape is left as it is.
                    if (aProjection.getArg() instanceof OrderPlanNode) {
                        OrderPlanNode aOldOrder = (OrderPlanNode) aProjection.getArg();
                        aArg = aProjection.toBuilder()
                                          .arg(push(aOldOrder, theSlice))
                                          .build();
                    }
                }

                // The slice is kept above the rewritten argument, so its limit and offset are
                // still applied there.
                return theSlice.toBuilder()
                               .arg(aArg)
                               .build();
            }
        };
    }

    @Override public boolean needsUpToDateCosts() {
        // The rewrite depends only on node shapes, never on cost estimates.
        return false;
    }
}
