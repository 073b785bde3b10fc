/*
 * A blocking sort. On the first computeNext it drains the argument into a SolutionSequence builder
 * taken from the factory, builds the ordered sequence and then iterates it. The built sequence
 * survives resets, so a reset only closes the current iterator and a later read replays the same
 * sequence. close and closeNonRecursively also release the sequence and then close the parent
 * through the given callback.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.OrderByOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.List;

/**
 * A blocking Operator to order the bindings by the specified expressions.
 *
 * Currently its implementation is relying on {@link SolutionSequence}s for sorting. In theory and with a bit more
 * refactoring, the solutions could also be sorted directly by an underlying {@link SolutionFactory.SortColumns order-by-columns}
 * setup (if that would still yield substantial benefits over the current, memory-based version). Sorting could then be
 * reduced to finding the respective permutation of rows.
 */
final class OrderOp extends AbstractUnaryOperator implements OrderByOperator {

    private final SolutionSequence.BuilderFactory<?> mBuilderFactory;
    private final List<OrderBy> mOrderBy;
    /**
     * Current cursor over the ordered sequence; null until sort runs or after a reset.
     */
    private CloseableIterator<Solution> mResults;
    /**
     * The sorted sequence, built at most once until the operator is closed.
     */
    private SolutionSequence mOrderedSequence;

    OrderOp(ExecutionContext theConn, Operator theArg, List<OrderBy> theOrder, SolutionSequence.BuilderFactory<?> theBuilderFactory) {
        super(theConn, theArg, getSortType(theOrder));
        mOrderBy = theOrder;
        mBuilderFactory = theBuilderFactory;
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        OrderOp op = new OrderOp(mExecutionContext, theArg, mOrderBy, mBuilderFactory);
        // The copy shares this operator's memory metrics collector.
        op.mMemMetricsCollector = mMemMetricsCollector;
        return op;
    }

    static SortType getSortType(List<OrderBy> theOrder) {
        // Null or empty order lists give UNSORTED, anything else EXPRESSION; OrderLimitOffset uses
        // this too.
        return theOrder == null || theOrder.isEmpty() ? SortType.UNSORTED : SortType.EXPRESSION;
    }

    @Override
    public void close() throws OperatorException {
        closeInternal(() -> super.close());
    }

    @Override
    public void closeNonRecursively() throws OperatorException {
        closeInternal(() -> super.closeNonRecursively());
    }

    private void closeInternal(AutoCloseable closeable) throws OperatorException {
        try {
            // Closes the cursor, the sequence and then the parent step; the finally block nulls
            // both fields even if closing throws, so neither is reused afterwards.
            AutoCloser.close(mResults, mOrderedSequence, closeable);
        }
        finally {
            mResults = null;
            mOrderedSequence = null;
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        StringBuilder aBy = new StringBuilder();
        for (OrderBy aOrderBy : mOrderBy) {
            if (aBy.length() > 0) {
                aBy.append(", ");
            }

            if (aOrderBy.isAscending()) {
                aBy.append("ASC(");
            }
            aBy.append(aOrderBy.getExpression().toString());
            if (aOrderBy.isAscending()) {
                aBy.append(")");
            }
        }
        return "Order(" + aBy + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        if (mResults == null) {
            sort();
        }

        if (!mResults.hasNext()) {
            return endOfData();
        }

        return mResults.next();
    }

    private void sort()  throws OperatorException {
        if (mOrderedSequence == null) {
            // The builder receives this operator's registered memory tracker with cancellation
            // attached, and is closed once the sequence is built.
            try (SolutionSequence.Builder builder = mBuilderFactory.get(addCanceller(mExecutionContext.registerMemoryTracker(this)))) {
                // Consumes every remaining solution of the argument, so nothing is emitted until
                // the whole input has been read.
                mArg.forEachRemaining(builder::add);
                mOrderedSequence = builder.build();
            }
        }
        // Each call opens a fresh cursor from the start of the sequence.
        mResults = mOrderedSequence.iterator();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        // The old cursor is closed on reset, but the sequence is kept, so the next computeNext
        // replays it without sorting again.
        try {
            if (mResults != null) {
                mResults.close();
            }
        } finally {
            mResults = null;
        }
    }
}
