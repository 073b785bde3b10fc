/*
 * Keeps the smallest value seen, comparing each new value with the current minimum through
 * ValueComparator.EXTENDED. A comparison error sets the error flag. computeResult writes ID 0 on
 * error, the minimum's dictionary ID otherwise, and leaves the cell untouched when no value
 * arrived.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

public class MinBatchAggregate extends AbstractFixedSizeBatchAggregate {

    Value mMinValue = null;

    public MinBatchAggregate(BatchOpContext cxt, Expression theExpr) {
        super(cxt, theExpr);
    }

    @Override
    protected void processValue(Value val) {
        // The first value is stored without comparison.
        if (mMinValue == null) {
            mMinValue = val;
            return;
        }

        ValueOrError.Int result = ValueComparator.EXTENDED.compare(mMinValue, val);
        if (result.isError()) {
            mError = true;
        } else if (result.intValue() > 0) {
            mMinValue = val;
        }
    }

    @Override
    public void computeResult(int outVar, short outRow, SolutionBatch resultBatch) {
        if (mError) {
            resultBatch.set(outVar, outRow, 0);
            return;
        }
        if (mMinValue != null) {
            // The minimum is looked up with getID instead of being added.
            resultBatch.set(outVar, outRow, mMappings.getID(mMinValue));
        }
    }

    @Override
    public void reset() {
        super.reset();
        mMinValue = null;
    }
}
