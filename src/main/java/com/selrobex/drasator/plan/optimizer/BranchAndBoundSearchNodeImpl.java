/*
 * Holds one state of the branch-and-bound search. The state is the operators still to be combined
 * plus the filters not yet applied, with cost and irreducible cost kept as sums over the
 * operators. createNode makes a child from a parent: two operators are replaced by their merged
 * plan, and filters chosen by bitsets are wrapped onto its operands. Pushed filters leave the
 * pending list unless marked to keep, and the hash is adjusted incrementally. A node with one
 * operator and no filters is done. The two-argument constructor wraps that final filtered plan as
 * a terminal node.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.BitSet;
import java.util.List;
import java.util.function.Consumer;

public class BranchAndBoundSearchNodeImpl extends AbstractBranchAndBoundSearchNode {
    /**
     * Operators still to be combined; createNode always puts the merged operator in the last slot.
     */
    private PlanNode[] mOperators;
    /**
     * Pending filters in a fixed order; the bitsets given to createNode index into this array.
     */
    private FilterPlanNode[] mFilters;

    /**
     * Creates an initial search node with the given operators which cannot be wrapped and the filters
     * that have not been applied yet
     */
    public BranchAndBoundSearchNodeImpl(List<PlanNode> theOperators, FilterPlanNode[] theFilters) {
        // The hash starts as the sum of the operators' hash codes, so it depends on which
        // operators are present but not on their order; int overflow wraps, which keeps the later
        // subtract-and-add updates consistent.
        super(null, null, 0, theOperators.stream().map(Object::hashCode).mapToInt(Integer::intValue).sum());

        mOperators = new PlanNode[theOperators.size()];
        mFilters = theFilters;

        // Both costs are sums over the operators, the same rule updateCosts applies to child
        // nodes.
        mIrreducibleCost = mCost = 0;

        for (int i = 0; i < theOperators.size(); i++) {
            PlanNode aNode = theOperators.get(i);
            mOperators[i] = aNode;
            mCost += aNode.getCost();
            mIrreducibleCost += Costs.getIrreducibleCost(aNode);
        }

        // A plan exists only when a single operator remains; with several operators there is no
        // plan yet.
        mPlanNode = (mOperators.length == 1) ? mOperators[0] : null;
    }

    private BranchAndBoundSearchNodeImpl(BranchAndBoundSearchNode theParent, PlanNode theNode, PlanNode[] theOperators,
                                         FilterPlanNode[] theFilters, int hashCode) {
        // Depth is the parent's plus one, and costs are recomputed from the given operators.
        super(theParent, theNode, theParent.getDepth() + 1, hashCode);

        mOperators = theOperators;
        mFilters = theFilters;

        updateCosts();
    }

    /**
     * Terminal node built by getFinalSearchNode: the parent must have one operator left, and the
     * node holds only the final plan with no pending filters, so done() is true.
     */
    BranchAndBoundSearchNodeImpl(BranchAndBoundSearchNode theParent, PlanNode theNode) {
        super(theParent, theNode, theParent.getDepth() + 1, theNode.hashCode());
        assert theParent.getOperators().length == 1;
        assert theNode instanceof FilterPlanNode;
        mOperators = new PlanNode[]{theNode};
        mFilters = new FilterPlanNode[0];

        updateCosts();
    }

    /**
     * The arrays are copied, so the copy can be changed without touching the source, but the plan
     * and filter nodes inside them are shared; parent, plan, depth, hash and costs are carried
     * over, not recomputed.
     */
    public BranchAndBoundSearchNodeImpl(BranchAndBoundSearchNodeImpl theNode) {
        super(theNode.mParent, theNode.mPlanNode, theNode.mDepth, theNode.mHash);
        mOperators = new PlanNode[theNode.getOperators().length];
        System.arraycopy(theNode.getOperators(), 0, mOperators, 0, mOperators.length);
        mFilters = new FilterPlanNode[theNode.mFilters.length];
        System.arraycopy(theNode.getFilters(), 0, mFilters, 0, mFilters.length);
        mCost = theNode.getCost();
        mIrreducibleCost = theNode.getCostLowerBound();
    }

    @Override
    public PlanNode getPlanNode() {
        return mPlanNode;
    }

    @Override
    public FilterPlanNode[] getFilters() {
        return mFilters;
    }

    @Override
    public PlanNode[] getOperators() {
        return mOperators;
    }

    @Override
    public boolean done() {
        return mOperators.length == 1 && mFilters.length == 0;
    }

    @Override
    public void updateCosts() {
        mCost = 0;

        mIrreducibleCost = 0;

        for (int i = 0; i < mOperators.length; i++) {
            mCost += mOperators[i].getCost();
            mIrreducibleCost += Costs.getIrreducibleCost(mOperators[i]);
        }
    }

    @Override
    public BranchAndBoundSearchNode copy() {
        return new BranchAndBoundSearchNodeImpl(this);
    }

    @Override
    public String toString() {
        // The operator and filter sections print the parent's state, i.e. what existed before this
        // node's step; "Operators left" counts all operators except one.
        StringBuilder aBuf = new StringBuilder();

        if (mParent != null) {
            aBuf.append("Operators: \n");

            for (PlanNode aOp : mParent.getOperators()) {
                aBuf.append(PlanUtil.toString(aOp)).append("\n");
            }

            if (mParent.getFilters().length > 0) {
                aBuf.append("Filters: \n");
                for (PlanNode aFilter : mParent.getFilters()) {
                    aBuf.append(PlanUtil.toString(aFilter)).append("\n");
                }
            }
        }


        if (mPlanNode != null) {
            aBuf.append("Node:\n")
                .append(new PlanRenderer()
                            .render(mPlanNode))
                .append(mPlanNode.hashCode())
                .append("\n");
        }

        return  aBuf.append("Hash: ").append(mHash).append('\n')
                    .append("Cost: ").append(mCost).append('\n')
                    .append("Irreducible cost: ").append(mIrreducibleCost).append("\nTie-breaker: ").append(mCmp).append('\n')
                    .append("Operators left: ").append(mOperators.length - 1).append('\n')
                    .append("Filters left: ").append(mFilters.length)
                    .toString();
    }

    /**
     * Create a normal operator combination while keeping the already pushed down filters
     * @param theContext current optimization context
     * @param theReducedNode parent technical node which has no plan nodes
     * @param theNode joined node
     * @param theLeftIndex index of left operator
     * @param theRightIndex index of right operator
     * @return a child search node
     */
    public static BranchAndBoundSearchNodeImpl createNode(OptimizationContext theContext, BranchAndBoundSearchNode theReducedNode,
                                                          PlanNode theNode, int theLeftIndex, int theRightIndex) {
        // Null bitsets make the full overload share the parent's filter array unchanged.
        return createNode(theContext, theReducedNode, theNode, theLeftIndex, theRightIndex, null, null, null);
    }

    /**
     * Create a combination of operators while removing one of the operators and adding the merged operator
     * as a replacement and attempting to push the filters specified in the arguments onto the new node
     * @param theContext current optimization context
     * @param theReducedNode parent technical node which has no plan nodes
     * @param theNode joined node
     * @param theLeftIndex index of left operator
     * @param theRightIndex index of right operator
     * @param theLeftFilterIndexes filters positions in the filters array to apply filters on left hand operand
     * @param theRightFilterIndexes filters positions in the filters array to apply filters on right hand operand
     * @param theKeepFilterIndexes filters positions in the filters array to keep the filter after being pushed down
     * @return a child search node
     */
    public static BranchAndBoundSearchNodeImpl createNode(OptimizationContext theContext,
                                                          BranchAndBoundSearchNode theReducedNode,
                                                          PlanNode theNode,
                                                          int theLeftIndex,
                                                          int theRightIndex,
                                                          BitSet theLeftFilterIndexes,
                                                          BitSet theRightFilterIndexes,
                                                          BitSet theKeepFilterIndexes) {
        // Two operators leave and the merged one enters, so the count drops by one, e.g. from 4 to
        // 3.
        PlanNode[] aOperators = new PlanNode[theReducedNode.getOperators().length - 1];
        PlanNode aPlanNode = theNode;
        FilterPlanNode[] aFilters;

        if(theReducedNode.getFilters().length > 0 && theLeftFilterIndexes != null && theRightFilterIndexes != null) {
            int filterIndex = 0;

            BitSet commonFilter = (BitSet) theLeftFilterIndexes.clone();
            commonFilter.or(theRightFilterIndexes);
            // Example: with 4 filters, left {0,2}, right {2} and keep {2}, the union has 2 bits
            // and 1 is kept, so the new array holds 4-2+1=3 filters: 1, 2 and 3 in their old
            // order. The size formula needs every keep bit to lie inside the union.
            int numberOfFiltersToKeep = (theKeepFilterIndexes != null) ? theKeepFilterIndexes.cardinality() : 0;
            // If the merged node is not one of the two join kinds, nothing is pushed and every
            // filter is copied.
            boolean filtersApplied = !commonFilter.isEmpty()
                    && ((aPlanNode instanceof JoinPlanNode) || (aPlanNode instanceof ServiceJoinPlanNode));

            aFilters = new FilterPlanNode[filtersApplied
                    ? theReducedNode.getFilters().length - commonFilter.cardinality() + numberOfFiltersToKeep
                    : theReducedNode.getFilters().length
            ];

            for (int i = 0; i < theReducedNode.getFilters().length; i++) {
                if (filtersApplied) {
                    boolean applyToLeft = theLeftFilterIndexes.get(i);
                    boolean applyToRight = theRightFilterIndexes.get(i);

                    if (applyToLeft || applyToRight) {
                        Expression constraint = theReducedNode.getFilters()[i].getConstraint();

                        // Pushed filters are wrapped one after another onto the same rebuilt node,
                        // so the lower index ends up innermost on each side.
                        aPlanNode = applyFilterToPlanNode(aPlanNode, applyToLeft, applyToRight, constraint);

                        // A pushed filter leaves the pending list unless its keep bit is set.
                        if (theKeepFilterIndexes == null || !theKeepFilterIndexes.get(i)) {
                            continue;
                        }

                        aFilters[filterIndex++] = theReducedNode.getFilters()[i];
                    } else {
                        aFilters[filterIndex++] = theReducedNode.getFilters()[i];
                    }
                } else {
                    aFilters[filterIndex++] = theReducedNode.getFilters()[i];
                }
            }
        } else {
            aFilters = theReducedNode.getFilters();
        }

        int operatorIndex = 0;
        for (int i = 0; i < theReducedNode.getOperators().length; i++) {
            PlanNode aOp = theReducedNode.getOperators()[i];
            // Surviving operators keep their relative order; the merged plan takes the last slot.
            if (i != theLeftIndex && i != theRightIndex) {
                aOperators[operatorIndex++] = aOp;
            }
        }
        // Subtracting the two consumed operators' hashes and adding the merged plan's keeps the
        // hash equal to the operator-hash sum that the first constructor computes.
        int hashCode = theReducedNode.hashCode()
                - theReducedNode.getOperators()[theLeftIndex].hashCode()
                - theReducedNode.getOperators()[theRightIndex].hashCode()
                + aPlanNode.hashCode();
        aOperators[operatorIndex] = aPlanNode;

        // if we pushed filter we need to update node costs
        if (aPlanNode != theNode) {
            // The child's constructor sums getCost() over the operators, so the rebuilt node has
            // to be costed before that.
            theContext.getCosts().costOf(aPlanNode);
        }

        return new BranchAndBoundSearchNodeImpl(theReducedNode, aPlanNode, aOperators, aFilters, hashCode);
    }

    private static PlanNode applyFilterToPlanNode(PlanNode theNode, boolean applyToLeft, boolean applyToRight, Expression constraint) {
        // For a join the filter can go on either or both operands; a service join only takes it on
        // its argument and ignores applyToRight. Any other type trips the assertion, and with
        // assertions off it is returned unchanged.
        if (theNode instanceof JoinPlanNode) {
            JoinPlanNode.JoinNodeBuilder builder = ((JoinPlanNode) theNode).toBuilder();

            if (applyToLeft) {
                applyFilter(n -> builder.left(n), builder.getLeft(), constraint);
            }

            if (applyToRight) {
                applyFilter(n -> builder.right(n), builder.getRight(), constraint);
            }

            return builder.build();
        } else if (theNode instanceof ServiceJoinPlanNode) {
            ServiceJoinPlanNode.ServiceJoinPlanNodeBuilder builder = ((ServiceJoinPlanNode) theNode).toBuilder();

            if (applyToLeft) {
                applyFilter(n -> builder.arg(n), builder.getArg(), constraint);
            }

            return builder.build();
        } else {
            assert false: "Unsupported PlanNode type";
        }

        return theNode;
    }

    private static void applyFilter(Consumer<PlanNode> builder, PlanNode operand, Expression constraint) {
        // A sorted operand gets the filter beneath the sort, so the sort stays the outermost node
        // of that operand.
        if (operand instanceof SortPlanNode) {
            SortPlanNode sortPlanNode = (SortPlanNode)operand;
            SortPlanNode.SortNodeBuilder sortBuilder = sortPlanNode.toBuilder();
            builder.accept(sortBuilder.arg(PlanNodes.filter(constraint, sortPlanNode.getArg())).build());
        } else {
            builder.accept(PlanNodes.filter(constraint, operand));
        }
    }
}
