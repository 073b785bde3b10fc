package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Defines the most basic type of ORDER BY node.
 *
 */
final class OrderPlanNodeImpl extends AbstractUnaryPlanNode implements OrderPlanNode {

    /**
     * Immutable copy of the conditions, so the cached hash below stays valid.
     */
    private final ImmutableList<OrderBy> mOrder;

    private final int mHashCode;

    /**
     * Constructor OrderPlanNodeImpl creates a new OrderPlanNodeImpl instance.
     *
     * @param theArg   of type PlanNode
     * @param theOrder of type List<OrderBy>
     * @param theCost of type double
     * @param theCardinality of type Cardinality
     */
    OrderPlanNodeImpl(final PlanNode theArg, final List<OrderBy> theOrder, double theCost, Cardinality theCardinality) {
        super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
        // Defensive copy of the conditions. ImmutableList.copyOf rejects null elements, so a null
        // OrderBy fails here.
        mOrder = ImmutableList.copyOf(theOrder);
        // The hash covers only the node type and order list, not argument or cost. equals still
        // checks those through super.equals.
        mHashCode = Objects.hashCode(PlanNodeType.Order, mOrder);
    }

    protected OrderPlanNodeImpl(final OrderPlanNodeImpl theNode) {
        super(theNode);
        // Copies each OrderBy, and with it each expression, so changes to the copy's expressions
        // do not reach this node.
        ImmutableList.Builder<OrderBy> aBuilder = ImmutableList.builder();
        for (OrderBy aOrderBy : theNode.mOrder) {
            aBuilder.add(aOrderBy.copy());
        }
        mOrder = aBuilder.build();
        mHashCode = Objects.hashCode(PlanNodeType.Order, mOrder);
    }

    /**
     * @return The type of the node
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Order;
    }

    @Override
    public final OrderPlanNode.OrderPlanNodeBuilder toBuilder() {
        return new OrderNodeBuilderImpl()
                .orderBy(getOrder())
                .arg(getArg())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    @Override
    public final SortType getSortType() {
        // Ordering is by arbitrary expressions rather than a single variable, so no key-based sort
        // type applies.
        return SortType.EXPRESSION;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * @return A copy of this node with copied order conditions
     */
    @Override
    public OrderPlanNode copy() {
        return new OrderPlanNodeImpl(this);
    }

    /**
     * @return A string representation of the object
     */
    @Override
    public String toString() {
        return "OrderBy(" + mOrder + ", card=" + getCardinality() + ", cost=" + getCost() + ')';
    }

    /**
     * Method getOrder returns the order of this OrderPlanNodeImpl object.
     *
     * @return the order (type List<OrderBy>) of this OrderPlanNodeImpl object.
     */
    @Override
    public List<OrderBy> getOrder() {
        return mOrder;
    }

    /**
     * @param theObj The object to compare
     * @return {@code true} iff the object is the same
     */
    @Override
    public boolean equals(final Object theObj) {
        // The cached hashes are compared first as a quick rejection before the costlier
        // super.equals and list comparison.
        return theObj instanceof OrderPlanNodeImpl
               && ((OrderPlanNodeImpl) theObj).mHashCode == mHashCode
               && super.equals(theObj)
               && ((OrderPlanNodeImpl) theObj).mOrder.equals(mOrder);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof OrderPlanNodeImpl;
    }
    /**
     * @return The hashCode of the object
     */
    @Override
    public int hashCode() {
        return mHashCode;
    }

    static class OrderNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<OrderPlanNode> implements OrderPlanNodeBuilder {

        /**
         * Starts empty; building without orderBy gives a node with no conditions.
         */
        protected List<OrderBy> mOrder = Collections.emptyList();

        /**
         * @param theCardinality the cardinality of the node
         * @return this
         */
        @Override
        public OrderPlanNodeBuilder cardinality(final Cardinality theCardinality) {
            return (OrderPlanNodeBuilder) super.cardinality(theCardinality);
        }

        /**
         * @param theCost the cost of the node
         * @return this
         */
        @Override
        public OrderPlanNodeBuilder cost(final double theCost) {
            return (OrderPlanNodeBuilder) super.cost(theCost);
        }

        /**
         * Specify the ordering conditions for the node.
         *
         * @param theOrder The provided conditions
         * @return A reference to the builder
         */
        @Override
        public OrderPlanNodeBuilder orderBy(final OrderBy... theOrder) {
            // Arrays.asList is backed by the caller's array, but createNode copies it into an
            // immutable list, so later array changes do not reach the built node.
            return orderBy(Arrays.asList(theOrder));
        }

        @Override
        public OrderPlanNodeBuilder orderBy(List<OrderBy> theOrder) {
            // Kept as given until createNode copies it.
            mOrder = theOrder;
            return this;
        }

        /**
         * Specify the arg for the node.
         *
         * @param theNode The argument node
         * @return A reference to the builder
         */
        @Override
        public OrderPlanNodeBuilder arg(final PlanNode theNode) {
            // Returns this rather than super's result to keep the OrderPlanNodeBuilder return
            // type.
            super.arg(theNode);
            return this;
        }

        @Override
        protected OrderPlanNode createNode() {
            return new OrderPlanNodeImpl(mArg, mOrder, mCost, mCardinality);
        }
    }
}
