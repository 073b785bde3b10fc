/*
 * Aggregates one variable's column by turning each selected row's ID into a value and passing it
 * to processValue in selection order, while subclasses hold the running state. An ID of 0 or -3
 * sets the shared error flag and ends the pass over that batch. The flag stays set until reset,
 * and subclasses also set it from processValue.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.base.Preconditions;

abstract class AbstractFixedSizeBatchAggregate extends AbstractAggregate {

    protected final int mVariable;
    protected boolean mError = false;

    public AbstractFixedSizeBatchAggregate(BatchOpContext cxt, Expression theExpr) {
        super(cxt);
        Preconditions.checkNotNull(theExpr);
        // Only a plain variable is accepted; any other expression makes checkArgument throw
        // IllegalArgumentException.
        Preconditions.checkArgument(theExpr instanceof Variable);
        mVariable = ((Variable)theExpr).getName();
    }

    @Override
    public void aggregate(SolutionBatch batch) {
        short size = batch.size();
        short[] sel = batch.getROSelection();
        long[] col = batch.getROColumn(mVariable);
        // Only the first size selection entries are live, and each one indexes the physical row in
        // the column.
        for (short i = 0; i < size; ++i) {
            long valueID = col[sel[i]];
            if (valueID == 0 ||
                valueID == -3L) {
                mError = true;
                // break ends only this batch; aggregate does not check mError on entry, so later
                // batches are still fed to processValue.
                break;
            }
            // Values encoded inside the ID come from the inliner; a null result means the ID has
            // to be looked up in the dictionary.
            Value val = INLINER.extract(valueID);
            if (val == null) {
                val = mMappings.getValue(valueID);
            }

            processValue(val);
        }
    }

    @Override
    public void reset() {
        mError = false;
    }

    abstract void processValue(Value value);

}
