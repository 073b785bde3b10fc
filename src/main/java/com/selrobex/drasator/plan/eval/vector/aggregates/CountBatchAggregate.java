/*
 * Counts rows in one of two modes. For a wildcard, each batch adds its selected size. For a
 * variable, each ID that forEachRow supplies adds one unless it is 0 or -3. The count becomes an
 * INTEGER literal, and computeResult adds it to the dictionary and writes the returned ID.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.base.Preconditions;

public final class CountBatchAggregate extends AbstractAggregate {

    /**
     * The mode is fixed in the constructor and picks the branch in aggregate.
     */
    enum Mode {Wildcard, Variable}

    private final Mode mMode;
    private final int mVariable;

    private long mCount = 0;

    public CountBatchAggregate(BatchOpContext cxt, Expression theExpr) {
        super(cxt);
        Preconditions.checkNotNull(theExpr);
        if (Expressions.isWildcard(theExpr)) {
            mMode = Mode.Wildcard;
            // Wildcard mode never reads a column, so -1 is never used as a column index.
            mVariable = -1;
        } else if (theExpr instanceof Variable) {
            mMode = Mode.Variable;
            mVariable = ((Variable) theExpr).getName();
        } else {
            throw new IllegalArgumentException("Only supports counting on vars and wildcards");
        }

    }

    @Override
    public void aggregate(SolutionBatch batch) {
        short size = batch.size();
        switch (mMode) {
            case Wildcard:
                // Wildcard counting uses the selected size alone and reads no column data.
                mCount += size;
                break;
            case Variable:
                batch.forEachRow(mVariable,
                                 (value) -> {
                                     if (value != 0 &&
                                         value != -3L) {
                                         ++mCount;
                                     }
                                 });
                break;
        }
    }

    public Literal get() {
        // The literal is narrowed to int when it fits: 5 becomes an int literal, while 3000000000
        // exceeds Integer.MAX_VALUE and stays long, and both carry Datatype.INTEGER.
        return mCount <= Integer.MAX_VALUE ?
               Values.literal((int) mCount, Datatype.INTEGER) :
               Values.literal(mCount, Datatype.INTEGER);
    }

    @Override
    public void computeResult(int outVar, short outRow, SolutionBatch resultBatch) {
        // Each call adds the literal to the dictionary anew and writes the ID it returns.
        resultBatch.set(outVar, outRow, mMappings.add(get()));
    }

    @Override
    public void reset() {
        // Only the count is cleared; the mode and the variable stay as built.
        mCount = 0;
    }

}
