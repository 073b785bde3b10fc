package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SliceOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionModifier;

/**
 * An {@link Operator} which only allows a given number of values (offset) / values (limit) to be extracted from its underlying argument.
 *
 */
public final class SliceOp extends AbstractUnaryOperator implements SliceOperator, SolutionModifier {

    /**
     * The number of values to ignore from the underlying argument
     */
    private final long mOffset;
    /**
     * The number of values to extract from the underlying argument (or -1 for all)
     */
    private final long mLimit;
    /**
     * The number of values returned so far
     */
    private long mCount = 0;
    /**
     * The number of values read from the underlying argument so far, counting multiplicities
     */
    private long mIndex = 0;

    /**
     * Create a new {@link SliceOp} which returns {@code limit} number of results starting {@code offset} elements into the
     * result set.
     *
     * @param theIndex  the execution context
     * @param theArg    the operator to which we are slicing
     * @param theOffset number of elements to skip
     * @param theLimit  number of elements to read, or -1 for everything
     */
    public SliceOp(final ExecutionContext theIndex, final Operator theArg, final long theOffset, final long theLimit) {
        super(theIndex, theArg, theArg.getSortType());
        mOffset = theOffset;
        mLimit = theLimit;
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        return new SliceOp(mExecutionContext, theArg, mOffset, mLimit);
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        // With no limit and no positive offset this prints "Slice " with a trailing space and no
        // parentheses.
        return "Slice" + (!hasLimit() && mOffset <= 0 ? " " : "("
                + (hasLimit() ? "limit=" + mLimit : "")
                + (mOffset > 0 ? (hasLimit() ? ", " : "") + "offset=" + mOffset : "") + ")");
    }

    /**
     * Return if the limit is not reached yet and the underlying {@link Operator} has more elements
     */
    private boolean _hasNext() throws OperatorException {
        // With a limit of -1 only the argument bounds the reads. Otherwise reading stops once
        // mCount reaches mLimit, even if the argument has more.
        return ((hasLimit() && mCount < mLimit) || !hasLimit()) && getArg().hasNext();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while (_hasNext()) {
            final Solution aSoln = getArg().next();

            // Offset and limit count multiplicities, not solution objects. One solution may
            // straddle either boundary.
            long aMultiplicity = aSoln.getMultiplicity();
            // The offset falls inside this solution's multiplicity, so only the part past the
            // offset is kept. Example: offset 5, index 3, multiplicity 4 gives multiplicity 2 and
            // index 5, then index 7 below, and the solution is emitted with multiplicity 2.
            if (mOffset != 0 && mOffset > mIndex && mOffset < mIndex + aMultiplicity) {
                final long aOldMult = aMultiplicity;
                aMultiplicity = aOldMult - (mOffset - mIndex);
                mIndex += aOldMult - aMultiplicity; // we need to advance to the offset
            }

            mIndex += aMultiplicity;

            // A solution whose whole multiplicity lies within the offset is dropped. Landing
            // exactly on the offset also drops it.
            if (mIndex <= mOffset) {
                continue;
            }

            // Trims the last solution so the count never passes the limit. Example: limit 10,
            // count 8, multiplicity 5 gives multiplicity 2.
            if (hasLimit() && (mCount + aMultiplicity) >= mLimit) {
                aMultiplicity = (mLimit - mCount);
            }

            mCount += aMultiplicity;
            // The argument's own solution object is changed and returned, not a copy.
            aSoln.setMultiplicity(aMultiplicity);

            return aSoln;
        }

        return endOfData();
    }

    @Override
    public boolean hasLimit() {
        return mLimit != -1;
    }

    @Override
    protected void performReset() throws OperatorException {
        // Offset and limit are final, so only the counters go back to zero before the argument is
        // reset.
        mIndex = 0;
        mCount = 0;

        super.performReset();
    }
}
