/*
 * Computes an average as sum divided by count. Each value goes to an inner SumBatchAggregate's
 * processValue and increments a row count. computeResult divides the sum by that count with Divide
 * and stores the quotient's new dictionary ID. Any error on the way writes ID 0.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public class AvgBatchAggregate extends AbstractFixedSizeBatchAggregate {

    private final SumBatchAggregate mSum;
    private long mCount;
    private final Divide mDivide = new Divide();

    public AvgBatchAggregate(BatchOpContext cxt, Expression theExpr) {
        super(cxt, theExpr);
        // Only processValue and get are called on the inner sum, so its error flag comes only from
        // its own datatype check.
        mSum = new SumBatchAggregate(cxt, theExpr);
        mCount = 0;
    }

    @Override
    protected void processValue(Value theValue) {
        mSum.processValue(theValue);
        ++mCount;
    }

    @Override
    public void computeResult(int outVar, short outRow, SolutionBatch resultBatch) {
        // mError here is set by the base pass when it meets an ID of 0 or -3.
        if (mError) {
            resultBatch.set(outVar, outRow, 0);
            return;
        }
        ValueOrError res = mSum.get();
        if (res.isError()) {
            resultBatch.set(outVar, outRow, 0);
        } else {
            // For example, values 2, 4 and 6 give a sum of 12 and a count of 3, and Divide returns
            // 4.
            res = mDivide.evaluate(res, ValueOrError.General.of(Values.literal(mCount)));
            if (res.isError()) {
                resultBatch.set(outVar, outRow, 0);
            } else {
                resultBatch.set(outVar, outRow, mMappings.add(res.value()));
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The inner sum has to be reset too, or its accumulator would carry into the next group.
        mSum.reset();
        mCount = 0;
    }
}
