/*
 * Optional optimizer that moves duplicate removal and projection below an ORDER BY that sits
 * directly under them, so the ordering becomes the outermost of these operators. Each DISTINCT,
 * REDUCED or projection first transforms its own child, which lets nested modifiers be reordered
 * bottom-up, and then inspects that result. DISTINCT and REDUCED always trade places with an ORDER
 * child. A projection moves only when every variable in every sort key is projected, because
 * otherwise the ordering, now above it, would refer to dropped variables.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Pushes DISTINCT and REDUCED operators over ORDER BY operators, and projections too when every variable
 * used in the ordering is projected.
 */
@OptionalOptimizer
final class ReorderSolutionModifiers extends VisitingPlanNodeOptimizer {

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // A new anonymous visitor is created for each optimization run; it keeps no state between
        // nodes.
        return new OptimizingVisitor() {

            @Override
            protected PlanNode transform(DistinctPlanNode theNode) {
                return pushPruner(theNode);
            }

            @Override
            protected PlanNode transform(ReducedPlanNode theNode) {
                return pushPruner(theNode);
            }

            @Override
            protected PlanNode transform(ProjectionPlanNode theNode) {
                // The child is transformed first, so any modifiers already nested under it have
                // been reordered before this node looks for an ORDER child.
                PlanNode aChild = transform(theNode.getArg(), this);

                if (aChild.getType() == PlanNodeType.Order) {
                    return reorderIfPossible(theNode, (OrderPlanNode) aChild);
                }

                return theNode.toBuilder().arg(aChild).build();
            }

            /**
             * Try to push {@code theDuplicatePruner} over ordering
             */
            private PlanNode pushPruner(UnaryPlanNode theDuplicatePruner) {
                PlanNode aChild = transform(theDuplicatePruner.getArg(), this);

                // For example, Distinct(Order(X)) becomes Order(Distinct(X)), with the sort keys
                // unchanged.
                if (aChild instanceof OrderPlanNode) {
                    OrderPlanNode aOrder = ((OrderPlanNode) aChild);
                    return aOrder.toBuilder()
                                 .arg(theDuplicatePruner.toBuilder()
                                                        .arg(aOrder.getArg())
                                                        .build())
                                 .build();
                }
                else {
                    // The identity check returns the original node when the child was not
                    // rewritten, so unchanged subtrees are not rebuilt.
                    return aChild != theDuplicatePruner.getArg() ? theDuplicatePruner.toBuilder().arg(aChild).build() : theDuplicatePruner;
                }
            }
            
            private PlanNode reorderIfPossible(ProjectionPlanNode theProjectionNode, OrderPlanNode theOrderNode) {
                // allMatch over the sort keys; with an empty key list it is true, and the
                // projection moves below the ORDER node.
                if (theOrderNode.getOrder().stream().allMatch(theOrder -> allVariablesProjected(theOrder, theProjectionNode))) {
                    ProjectionPlanNode aPushedProjection = theProjectionNode.toBuilder()
                                                                            .arg(theOrderNode.getArg())
                                                                            .build();
                    return theOrderNode.toBuilder()
                                       .arg(aPushedProjection)
                                       .build();
                }
                else {
                    // If the projection cannot move, it is still rebuilt over the transformed
                    // ORDER child so that rewrites below are kept.
                    return theProjectionNode.toBuilder()
                                            .arg(theOrderNode)
                                            .build();
                }
            }
            
            private boolean allVariablesProjected(OrderBy theOrder, ProjectionPlanNode theProjectionNode) {
                // The result starts as true, and the visitor sets it to false and stops at the
                // first variable not in the projection. A key with no variables stays true. For
                // example, with {?x, ?y} projected, ORDER BY ?x passes, while ORDER BY STR(?z)
                // fails when ?z is not projected.
                MutableBoolean aResult = new MutableBoolean(true);
                // Variables are matched by their integer ids; getName is compared against this set
                // of Integer.
                final Set<Integer> aProjectedVars = theProjectionNode.getProjection().getProjectedVariables();
                theOrder.getExpression().accept(new CancellableExpressionVisitor(aResult) {
                    @Override
                    public void visit(Variable theVar) {
                        if (!aProjectedVars.contains(theVar.getName())) {
                            setAndCancel(false);
                        }
                    }
                });
                return aResult.getValue();
            }
        };
    }
    
    @Override
    public String name() {
        // Name this optimizer is registered under.
        return "reorder.solution.modifiers";
    }
}
