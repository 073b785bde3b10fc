/*
 * Concatenates the output of several child operators. next drains the child at mCurrentIdx until
 * it returns null, then moves on to the next child, so batches come out in child order with no
 * merging or sorting. The variable set is the union of all children's variables, computed once at
 * construction. reset rewinds to the first child and resets every child, but accepts only the
 * unbounded Long.MAX_VALUE bound; skip always throws because the output has no order.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;

import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * An operator that unions multiple children operators by returning the
 * batches of each child in turn.  The output is unsorted.
 *
 */
public final class UnsortedUnionBatchOp implements NaryBatchOp {

    private final BatchOperator[] mOperators;

    private final Set<Integer> mVars;

    /**
     * Index of the child being drained; once it reaches mOperators.length, next returns null until
     * reset.
     */
    private short mCurrentIdx = 0;

    /**
     * Create an unsorted union operator with the specified operands.
     *
     * @param operands the operators to union
     */
    public UnsortedUnionBatchOp(BatchOperator... operands) {
        mOperators = operands;
        // A variable produced by several children appears once in this set.
        mVars = Stream.of(operands).flatMap(op -> op.getVars().stream()).collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public BatchOperator copyForArguments(BatchOperator[] args) {
        return new UnsortedUnionBatchOp(args);
    }

    @Override
    public void closeNonRecursively() {
        // nothing to do
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOperator[] getChildren() {
        return mOperators;
    }

    @Override
    public BatchOpContext getContext() {
        // Taken from the first child, so at least one operand is needed.
        return mOperators[0].getContext();
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }


    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }


    @Override
    public SolutionBatch next() {
        BatchOperator op;
        SolutionBatch batch = null;
        // A child that returns null is treated as exhausted and is not asked again before reset;
        // non-null batches are passed through unchanged.
        while (mCurrentIdx < mOperators.length) {
            op = mOperators[mCurrentIdx];
            batch = op.next();
            if (batch != null) {
                return batch;
            }
            mCurrentIdx += 1;
        }
        return null;
    }

    @Override
    public boolean skip(int variable, long value) {
        throw new IllegalArgumentException("Cannot skip on unsorted UNION");
    }

    @Override
    public void reset(long inclusiveBound) {
        // Any value other than Long.MAX_VALUE raises IllegalStateException, since a bound has no
        // meaning without an order.
        Preconditions.checkState(inclusiveBound == Long.MAX_VALUE, "Cannot set bound on unsorted UNION");
        mCurrentIdx = 0;

        for (BatchOperator op : mOperators) {
            // Children get the no-argument reset, not the bound passed here.
            op.reset();
        }
    }

    @Override
    public void close() {
        AutoCloser.close(mOperators);
    }
}
