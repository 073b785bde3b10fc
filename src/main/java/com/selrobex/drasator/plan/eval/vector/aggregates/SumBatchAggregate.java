/*
 * Sums values through Sum's accumulator. A value that fails Sum.assertDatatype sets the error
 * flag. The first valid literal starts the accumulator and later ones extend it, each passed with
 * 1L. get gives the sum as a ValueOrError for AvgBatchAggregate. computeResult writes 0 on any
 * error, the finished sum's new dictionary ID, or, when nothing was summed, the ID of
 * Sum.NO_VALUE.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.plan.aggregates.Sum;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public class SumBatchAggregate extends AbstractFixedSizeBatchAggregate {
    Sum.SumAccumulator mAccumulator = null;

    public SumBatchAggregate(BatchOpContext cxt, Expression theExpr) {
        super(cxt, theExpr);
    }

    @Override
    protected void processValue(Value theValue) {
        if (!Sum.assertDatatype(theValue)) {
            mError = true;
            return;
        }

        Literal next = (Literal) theValue;
        // The first literal creates the accumulator, and later literals are folded into the
        // existing one.
        mAccumulator = mAccumulator == null ? Sum.accumulate(next, 1L) : Sum.accumulate(mAccumulator, next, 1L);
    }

    public ValueOrError get() {
        // An error can come from either this flag or the accumulator's own failure, so both are
        // checked.
        if (mError || (mAccumulator != null && mAccumulator.hasFailed())) {
            return ValueOrError.Error;
        }
        return mAccumulator != null ? mAccumulator.finish() : Sum.NO_VALUE;
    }

    @Override
    public void computeResult(int outVar, short outRow, SolutionBatch resultBatch) {
        if (mError || (mAccumulator != null && mAccumulator.hasFailed())) {
            resultBatch.set(outVar, outRow, 0);
            return;
        }
        if (mAccumulator != null) {
            ValueOrError res = mAccumulator.finish();
            if (res.isError()) {
                resultBatch.set(outVar, outRow, 0);
            } else {
                resultBatch.set(outVar, outRow, mMappings.add(res.value()));
            }
        } else {
            // With no input, the ID of Sum.NO_VALUE is looked up with getID instead of being
            // added.
            resultBatch.set(outVar, outRow, mMappings.getID(Sum.NO_VALUE.value()));
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Dropping the accumulator makes the next group start again from its first literal.
        mAccumulator = null;
    }
}
