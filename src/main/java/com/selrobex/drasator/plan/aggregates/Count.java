/*
 * Counts solutions for COUNT, keeping the total in mCount. The way each solution is counted is
 * chosen by createCounter from the argument: a wildcard counts every solution, an argument that
 * provides a long counts solutions whose long is non-zero, and anything else counts solutions
 * whose argument evaluates without error. The counter classes are inner classes that add straight
 * into the enclosing mCount, so the counter is rebuilt whenever the arguments change or the
 * aggregate is reset or copied. For the inlined path each solution's contribution is offered as an
 * INTEGER literal and partial counts are summed with MathUtils.safeSum.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Implements {@code COUNT} aggregate.
 */
public final class Count extends FixedSizeValueAggregate {

    /**
     * Strategy picked from the current argument; it must belong to this instance because it
     * updates this instance's mCount.
     */
    private Counter mCounter;

    private long mCount = 0;

    public Count() {
        super("COUNT");
        mCounter = new DefaultCount();
    }

    public Count(final boolean theDistinct, final Expression theExpr) {
        super(theDistinct, Lists.newArrayList(theExpr), "COUNT");
        mCounter = createCounter();
    }

    /**
     * The running count is carried over, but a new counter is built so that it writes into the
     * copy's mCount, not the original's.
     */
    Count(final Count theCount) {
        super(theCount);
        mCount = theCount.mCount;
        mCounter = createCounter();
    }

    long getRawValue() {
        return mCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requireCount() {
        // The value is itself a count, so no separate multiplicity count is needed to finalize it.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorBehaviour getErrorBehaviour() {
        return ErrorBehaviour.Never;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValueOrError getLiteralToInline(final ValueSolution theValueSolution) {
        // Yields the multiplicity this solution would add (0 if it is not counted), so inlined
        // sums of these literals equal what compute would accumulate.
        long aCount = mCounter.get(theValueSolution);
        return ValueOrError.General.of(Values.literal(aCount, Datatype.INTEGER));
    }

    /**
     * With no arguments, or an argument that is neither a wildcard nor a long provider, each
     * solution is counted only if the argument evaluates without error.
     */
    private Counter createCounter() {
        if (getArgsCount() == 0) {
            return new DefaultCount();
        }
        else {
            final Expression arg = getFirstArg();
            if (Expressions.isWildcard(arg)) {
                return new CountSolutions();
            }
            else if (arg instanceof ProvidesLong) {
                return new CountLongs((ProvidesLong) arg);
            }
            else {
                return new DefaultCount();
            }
        }
    }

    @Override
    protected ValueOrError compute(final ValueSolution theSolution) {
        return mCounter.update(theSolution);
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        // Adds the full multiplicity; the value itself is ignored, so a solution with multiplicity
        // 3 raises the count by 3.
        mCount = mCount + theMultiplicity;
        return null;
    }

    @Override
    protected ValueOrError _getValue() {
        return ValueOrError.General.of(Values.literal(mCount, Datatype.INTEGER));
    }

    @Override
    public Count copy() {
        return new Count(this);
    }

    @Override
    public void reset() {
        super.reset();
        // The counter is recreated in case the arguments, and therefore the right strategy,
        // changed.
        mCount = 0;
        mCounter = createCounter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAppropriateDataType(final Datatype theDataType) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PartialResult aggregateInlined(final long theCurrentValue,
                                          final int theCurrentDataType,
                                          final long theNextValue,
                                          final int theNextDataType) {
        MathUtils.safeSum(theCurrentValue,
                          theCurrentDataType,
                          theNextValue,
                          theNextDataType,
                          mResult);
        return mResult;
    }

    @Override
    public ValueOrError finalizeAggregation(final long theValue,
                                            final long theMultiplicity,
                                            final Datatype theDataType) {
        // The partial value is already the final count, so the multiplicity is not applied again.
        return ValueOrError.General.of(Values.literal(theValue, theDataType));
    }

    @Override
    public void setArgs(List<Expression> args) {
        super.setArgs(args);
        // Changing the argument can change which counter is appropriate, so state and counter are
        // rebuilt here; the same holds for replaceArg below.
        reset();
    }

    @Override
    public void replaceArg(Expression arg, Expression newArg) {
        super.replaceArg(arg, newArg);
        reset();
    }

    /**
     * update adds one solution to the enclosing count; get reports what that solution would
     * contribute without changing any state.
     */
    interface Counter {
        /**
         * @return the error if evaluation of the count argument raised one, null otherwise
         */
        ValueOrError update(final ValueSolution theSolution);

        long get(final ValueSolution theSolution);
    }

    /**
     * Used for a wildcard argument, where every solution counts by its multiplicity with no
     * evaluation.
     */
    private class CountSolutions implements Counter {

        @Override
        public ValueOrError update(final ValueSolution theSoln) {
            mCount += get(theSoln);
            return null;
        }

        @Override
        public long get(ValueSolution theSoln) {
            return theSoln.getMultiplicity();
        }
    }

    private class DefaultCount implements Counter {
        @Override
        public ValueOrError update(final ValueSolution theSolution) {
            final ValueOrError aFirstArgument = getArg().evaluate(theSolution);
            if (aFirstArgument.isError()) {
                // error in count expression
                return aFirstArgument;
            }
            // Goes through aggregate, which only adds the multiplicity and always returns null.
            final ValueOrError aIntermediate = aggregate(theSolution.getMultiplicity(), aFirstArgument.value());
            assert aIntermediate == null;
            return aIntermediate;
        }

        @Override
        public long get(final ValueSolution theValueSolution) {
            // the solution counts only if the argument evaluates without error
            final ValueOrError aResult = getArg().evaluate(theValueSolution);
            return aResult.isError() ? 0 : theValueSolution.getMultiplicity();
        }
    }

    /**
     * Used when the argument can yield a long directly, which avoids building a Value per
     * solution.
     */
    private class CountLongs implements Counter {

        private final ProvidesLong mLongProvider;

        private CountLongs(final ProvidesLong theLongProvider) {
            super();
            mLongProvider = theLongProvider;
        }

        @Override
        public ValueOrError update(final ValueSolution theSoln) {
            assert mLongProvider == getFirstArg();
            mCount += get(theSoln);
            return null;
        }

        @Override
        public long get(final ValueSolution theSoln) {
            final long aLongValue = mLongProvider.longValue(theSoln);
            // A zero long counts as absent: a value of 5 with multiplicity 3 adds 3, while a value
            // of 0 adds nothing.
            return (aLongValue != 0L) ? theSoln.getMultiplicity() : 0L;
        }
    }
}
