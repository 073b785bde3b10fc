/*
 * Unary plan node that orders its argument's rows by a list of OrderBy clauses, then applies an
 * offset and an optional limit, with -1 as the no-limit marker. Cardinality and every variable set
 * come straight from the argument. Its builder extends the plain order builder and keeps offset
 * and limit. It yields this node only when a limit is set; otherwise it builds a plain order node.
 */
package com.selrobex.drasator.plan;

import java.util.List;

import shadow.com.google.common.google.common.base.Objects;

public class OrderLimitOffsetPlanNodeImpl extends AbstractUnaryPlanNode implements OrderPlanNode, Slice {

    private final List<OrderBy> mOrderClauses;
    private final long mOffset;
    private final long mLimit;

    public OrderLimitOffsetPlanNodeImpl(List<OrderBy> theOrderBy, PlanNode theArg, long theOffset, long theLimit, double theCost) {
        // Cardinality is taken from the argument rather than passed in, so the node reports the
        // argument's estimate unchanged by offset or limit.
        super(theArg, theCost, theArg.getCardinality(), theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
        mOrderClauses = theOrderBy;
        mOffset = theOffset;
        mLimit = theLimit;
    }

    OrderLimitOffsetPlanNodeImpl(OrderLimitOffsetPlanNodeImpl theOrderLimitOffsetPlanNode) {
        super(theOrderLimitOffsetPlanNode);
        // The order list is shared with the source node, not copied clause by clause.
        mOrderClauses = theOrderLimitOffsetPlanNode.mOrderClauses;
        mOffset = theOrderLimitOffsetPlanNode.mOffset;
        mLimit = theOrderLimitOffsetPlanNode.mLimit;
    }
    /**
     * @return The type of the node
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Order;
    }

    /**
     * @return A string representation of the object
     */
    @Override
    public String toString() {
        // The limit part is dropped when absent: offset 5 with limit -1 prints offset=5 and
        // nothing more.
        return "OrderLimitOffset(orderBy=" + getOrder() + ", offset=" + mOffset + (hasLimit() ? ", limit=" + mLimit : "") + ')';
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public List<OrderBy> getOrder() {
        return mOrderClauses;
    }

    @Override
    public OrderPlanNode.OrderPlanNodeBuilder toBuilder() {
        // Cardinality is not passed on; rebuilding with limit -1 goes through the plain order path
        // and yields a plain order node.
        return new OrderLimitOffsetPlanNodeBuilderImpl()
                .orderBy(mOrderClauses)
                .arg(getArg())
                .offset(mOffset)
                .limit(mLimit)
                .cost(mCost);
    }

    @Override
    public long getOffset() {
        return mOffset;
    }

    @Override
    public long getLimit() {
        return mLimit;
    }

    @Override
    public boolean hasLimit() {
        // -1 is the sole no-limit marker; 0 counts as a limit.
        return mLimit != -1L;
    }

    @Override
    public OrderLimitOffsetPlanNodeImpl copy() {
        return new OrderLimitOffsetPlanNodeImpl(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof OrderLimitOffsetPlanNodeImpl;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        } else if (theObj == this) {
            return true;
        } else if (theObj instanceof OrderLimitOffsetPlanNodeImpl) {
            OrderLimitOffsetPlanNodeImpl aNode = (OrderLimitOffsetPlanNodeImpl) theObj;
            // Cheap field checks run before the list and parent comparisons.
            return mLimit == aNode.mLimit &&
                   mOffset == aNode.mOffset &&
                   mOrderClauses.equals(aNode.mOrderClauses) &&
                   super.equals(theObj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the order list, offset and limit, all of which equals compares, so equal
        // nodes hash alike.
        return Objects.hashCode(mOrderClauses, mOffset, mLimit);
    }

    static class OrderLimitOffsetPlanNodeBuilderImpl extends OrderPlanNodeImpl.OrderNodeBuilderImpl implements Slice {

        private long mOffset = 0;

        /**
         * Defaults to -1, the no-limit marker. A builder given only an offset, say 10, builds a plain
         * order node.
         */
        private long mLimit = -1L;

        @Override
        public long getLimit() {
            return mLimit;
        }

        @Override
        public boolean hasLimit() {
            return mLimit != -1L;
        }

        @Override
        public long getOffset() {
            return mOffset;
        }

        @Override
        public OrderPlanNode.OrderPlanNodeBuilder offset(long theOffset) {
            // Overrides the interface default, which drops the value, so the offset reaches build.
            mOffset = theOffset;
            return this;
        }

        @Override
        public OrderPlanNode.OrderPlanNodeBuilder limit(long theLimit) {
            // Same for the limit; whether it is -1 decides which node build returns.
            mLimit = theLimit;
            return this;
        }

        @Override
        public OrderPlanNode build() {
            // Without a limit, a plain order node is built through the normal validating path; the
            // offset only widens the kept rows of a limit. The other branch constructs directly,
            // skipping validate and ignoring the builder's cardinality in favor of the argument's.
            if (mLimit == -1L) {
                return super.build();
            } else {
                return new OrderLimitOffsetPlanNodeImpl(mOrder, mArg, mOffset, mLimit, mCost);
            }
        }
    }
}
