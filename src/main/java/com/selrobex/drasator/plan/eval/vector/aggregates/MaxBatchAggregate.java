/*
 * Keeps the largest value seen, comparing each new value with the current maximum through
 * ValueComparator.EXTENDED. A comparison error sets the error flag. computeResult writes ID 0 on
 * error, the maximum's dictionary ID otherwise, and leaves the cell untouched when no value
 * arrived.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

public class MaxBatchAggregate extends AbstractFixedSizeBatchAggregate {

    Value mMaxValue = null;

    public MaxBatchAggregate(BatchOpContext cxt, Expression theExpr) {
        super(cxt, theExpr);
    }

    @Override
    protected void processValue(Value val) {
        // The first value is stored without comparison.
        if (mMaxValue == null) {
            mMaxValue = val;
            return;
        }

        ValueOrError.Int result = ValueComparator.EXTENDED.compare(mMaxValue, val);
        if (result.isError()) {
            mError = true;
        } else if (result.intValue() < 0) {
            mMaxValue = val;
        }
    }

    @Override
    public void computeResult(int outVar, short outRow, SolutionBatch resultBatch) {
        if (mError) {
            resultBatch.set(outVar, outRow, 0);
            return;
        }
        if (mMaxValue != null) {
            // The maximum is looked up with getID instead of being added.
            resultBatch.set(outVar, outRow, mMappings.getID(mMaxValue));
        }
    }

    @Override
    public void reset() {
        super.reset();
        mMaxValue = null;
    }
}
