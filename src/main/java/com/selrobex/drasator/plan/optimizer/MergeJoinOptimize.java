package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * <p>
 * This optimizer chooses the left-right operand association in merge joins based on the irreducible and
 * first-solution costs of the operands and on whether the right operand has distinct join key values.
 * </p>
 * <p>
 * This optimizer will not swap an outer join.
 * </p>
 */
@OptionalOptimizer
public final class MergeJoinOptimize extends VisitingPlanNodeOptimizer {

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }

    @Override
    public String name() {
        return "joins.merge";
    }

    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    private static final class Visitor extends OptimizingVisitor {
        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            // Operands are transformed first, so the cost checks below see the optimized children.
            binaryVisit(theNode, aBuilder);

            // Only inner merge joins are swapped; swapping the sides of an outer join would change
            // which side keeps its unmatched rows.
            if (aBuilder.getJoinType() == JoinType.Merge && !aBuilder.isOuter()) {
                double aLeftMinCost = Costs.getIrreducibleCost(aBuilder.getLeft());
                double aRightMinCost = Costs.getIrreducibleCost(aBuilder.getRight());

                // Checks run in order. Irreducible cost decides first and first-solution cost
                // next. Distinctness of the right side decides only when the left's first solution
                // is no dearer.
                if (aLeftMinCost > 0 && aRightMinCost == 0) {
                    // there is some IO cost involved in getting the left side, and no IO cost of the right, use the right as the driver
                    swapOperands(aBuilder, theNode.getCost());
                }
                else {
                    double aLeftFirstSolnCost = Costs.getFirstSolutionCost(aBuilder.getLeft());
                    double aRightFirstSolnCost = Costs.getFirstSolutionCost(aBuilder.getRight());

                    if (aLeftFirstSolnCost > aRightFirstSolnCost) {
                        // the left side costs more to get the first solution, use the right as the driver
                        swapOperands(aBuilder, theNode.getCost());
                    }
                    else if (areJoinKeyValuesDistinct(aBuilder.getRight(), theNode.getJoinKey())) {
                        // the right side has unique values on the join key, the left side may produce duplicates so use it as the driver
                        swapOperands(aBuilder, theNode.getCost());
                    }
                }

                return aBuilder.build();
            }
            else {
                return aBuilder.build();
            }
        }

        /**
         * The swapped join keeps the original node's cost.
         */
        private void swapOperands(JoinPlanNode.JoinNodeBuilder theBuilder, double theCost) {
            PlanNode aTmp = theBuilder.getLeft();

            theBuilder.left(theBuilder.getRight())
                      .right(aTmp)
                      .cost(theCost);
        }

        @Override
        protected PlanNode transform(NaryJoinPlanNode theNode) {
            NaryPlanNode.NaryPlanNodeBuilder<NaryJoinPlanNode> builder = theNode.toBuilder();
            currentParent(theNode);
            int i=0;
            PlanNode[] children = new PlanNode[theNode.getChildNodes().size()];
            for (PlanNode aChild : theNode.getChildNodes()) {
                cleanup();
                children[i++] = transformChild(aChild);
            }
            // children with known cardinality first, in ascending order
            Arrays.sort(children, (a,b) -> {
                if (a.getCardinality().isKnown() && b.getCardinality().isKnown()) {
                    return Double.compare(a.getCardinality().value(), b.getCardinality().value());
                }
                else {
                    return Boolean.compare(b.getCardinality().isKnown(), a.getCardinality().isKnown());
                }
            });
            builder.children(children);
            resetParent();
            return builder.build();
        }
    }

    /**
     * Whether the values of a variable acting as a join key are distinct, assuming a single graph.
     */
    static boolean areJoinKeyValuesDistinct(PlanNode theOperand, int theKey) {
        return areJoinKeyValuesDistinct(theOperand, theKey, true);
    }

    /**
     * Whether the values of a variable acting as a join key are distinct.
     *
     * @param theOperand a plan
     * @param theKey a join key. It cannot be an anonymous variable.
     * @param theIsSingleGraph whether scans without a graph read a single graph
     *
     * @return True if the values for the join key are distinct.
     */
    public static boolean areJoinKeyValuesDistinct(PlanNode theOperand, int theKey, boolean theIsSingleGraph) {
        // Starts true. Any node kind without its own case sets false and stops the walk.
        MutableBoolean aResult = new MutableBoolean(true);

        theOperand.accept(new CancellablePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                aResult.setValue(false);
                cancel();
            }

            @Override
            public void visit(BindPlanNode theNode) {
                // A bind that assigns the key could repeat values; other binds pass the question
                // to their argument.
                if (!theNode.getBindings().containsKey(theKey)) {
                    theNode.getArg().accept(this);
                }
                else {
                    defaultVisit(theNode);
                }
            }

            @Override
            public void visit(MinusPlanNode theNode) {
                // Minus only removes rows of its left side, so it cannot create duplicates.
                theNode.getLeft().accept(this);
            }

            @Override
            public void visit(OrderPlanNode theNode) {
                theNode.getArg().accept(this);
            }

            @Override
            public void visit(DistinctPlanNode theNode) {
                // a distinct over only the join key makes its values distinct
                if (theNode.getAllVars().size() != 1 || theNode.getAllVars().iterator().next() != theKey) {
                    theNode.getArg().accept(this);
                }
            }

            @Override
            public void visit(SlicePlanNode theNode) {
                theNode.getArg().accept(this);
            }

            @Override
            public void visit(ScanNode theNode) {
                if (isCancelled()) {
                    return;
                }
                else {
                    // A scan that does not mention the key leaves the result as it is.
                    if (theNode.getAllVars().contains(theKey)) {
                        IndexOrder aOrder = theNode.getOrder();

                        // check if the value for the key will be distinct in the above index. If any of the other 'used' columns
                        // could have distinct values for the key, the key values may not be distinct.

                        aResult.setValue(!isNonKeyUsedVar(theNode.getSubject(),   aOrder, IndexOrder.Field.S) && // obviously, will always have the same subject
                                         !isNonKeyUsedVar(theNode.getPredicate(), aOrder, IndexOrder.Field.P) && // obviously, will always have the same predicate
                                         !isNonKeyUsedVar(theNode.getObject(),    aOrder, IndexOrder.Field.O) && // objects will be sorted for a given subject/predicate
                                         !isNonKeyUsedVar(theNode.getContext(),   aOrder, IndexOrder.Field.C));  // graph will be sorted for a given subject/predicate/object
                    }
                }
            }

            private boolean isNonKeyUsedVar(QueryTerm theTerm, IndexOrder theOrder, IndexOrder.Field theField) {

                // Fields outside the index order cannot cause repeats.
                if (!ArrayUtils.contains(theOrder.getFields(), theField)) {
                    return false;
                }

                if (theTerm == null) {
                    // if the graph is null, then we use the whole dataset, there could be duplicates in different graphs
                    return !theIsSingleGraph;
                }
                else {
                    // the join key itself may be in the term, but the key will be distinct on the field
                    return theTerm.isVariable() && theTerm.getName() != theKey;
                }
            }

            @Override
            public void visit(GroupPlanNode theNode) {
                // the key values are distinct if the key is the only group variable
                aResult.setValue(theNode.getGroupVars().size() == 1 && theNode.getGroupVars().contains(theKey));
            }

            @Override
            public void visit(PropertyPathPlanNode theNode) {
                QueryTerm aStart = theNode.getPathStart();
                QueryTerm aEnd = theNode.getPathEnd();

                // With one end constant, each value of the key end appears once.
                aResult.setValue((aStart.isConstant() && aEnd.isVariable() && aEnd.getName() == theKey) ||
                                 (aEnd.isConstant() && aStart.isVariable() && aStart.getName() == theKey));

            }

            @Override
            public void visit(UnionPlanNode theNode) {
                // we only want to look into one child node to see if the join key is present.  the case that we want to avoid is when only one has it and the other does not.
                // and for now, we are going to say that its happened when >1 child mentions our key.
                PlanNode node = null;
                for (PlanNode child : theNode.getChildNodes()) {
                    if (child.getAllVars().contains(theKey)) {
                        if (node != null) {
                            // we bail out if there is more than one node present that mentions it
                            defaultVisit(theNode);
                            return;
                        }
                        else {
                            node = child;
                        }
                    }
                }
                if (node != null) {
                    aResult.setValue(areJoinKeyValuesDistinct(node, theKey, theIsSingleGraph));
                }
            }

            @Override
            public void visit(FilterPlanNode theNode) {
                super.visit(theNode);
            }

            @Override
            public void visit(SortPlanNode theNode) {
                super.visit(theNode);
            }

            @Override
            public void visit(ValuesPlanNode theNode) {
                // The key must be a values variable and every row must hold a different key value.
                // Rows a, b, a give two distinct values against three rows, so the result is
                // false.
                aResult.setValue(theNode.getVars().contains(theKey) && theNode
                        .getBindings()
                        .stream()
                        .map(theBindings -> theBindings.get(theKey))
                        .distinct()
                        .count() == theNode.getBindings().size());
            }
        });

        return aResult.isTrue();
    }
}
