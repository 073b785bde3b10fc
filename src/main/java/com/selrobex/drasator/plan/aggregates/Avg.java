/*
 * Computes the arithmetic mean by feeding every input value into an internal sum and an internal
 * count, then dividing the two with the shared Divide function when the value is read. For the
 * inlined fixed-size path the same class instead adds partial values with MathUtils.safeSum and
 * divides the total by the multiplicity in one of the finalizeAggregation overloads. Which
 * overload runs depends on the datatype dispatch in FixedSizeValueAggregate. A zero count yields
 * ValueOrError.Zero rather than a division.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.math.MathContext;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Implements {@code AVG} aggregate
 */
public final class Avg extends FixedSizeValueAggregate {

    /**
     * Running total and running row count; aggregate, reset and copy keep the two in step so the
     * mean they form always covers the same rows.
     */
    private final Sum mSum;
    private final Count mCount;
    private final Divide mDivide = new Divide();

    Avg(final boolean theDistinct, final Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "AVG");
        mSum = new Sum(theDistinct, theValueProvider);
        mCount = new Count(theDistinct, theValueProvider);
    }

    private Avg(final Avg theAvg) {
        super(theAvg);
        // the sum is rebuilt from this aggregate's argument, the count is copied
        mSum = new Sum(theAvg.isDistinct(), theAvg.getArg());
        mCount = theAvg.mCount.copy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorBehaviour getErrorBehaviour() {
        // Unlike Count, evaluating the mean can produce an error, from the sum or from the
        // division.
        return ErrorBehaviour.MayRaise;
    }

    @Override
    public void reset() {
        super.reset();
        mSum.reset();
        mCount.reset();
    }

    @Override
    public PartialResult aggregateInlined(final long theCurrentValue,
                                          final int theCurrentDataType,
                                          final long theNextValue,
                                          final int theNextDataType) {
        // Inlined partial results are summed just like SUM; the division by the row count happens
        // only at finalization. The sum is written into the shared mResult, so each call returns
        // the same object.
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
        // Integer sums are divided as doubles so the mean keeps its fraction, e.g. a sum of 7 over
        // multiplicity 2 gives 3.5, not 3.
        return ValueOrError.General.of(Values.literal(BigDecimal.valueOf((double)theValue / theMultiplicity)));
    }

    @Override
    public ValueOrError finalizeAggregation(final double theValue,
                                            final long theMultiplicity) {
        return ValueOrError.General.of(Values.literal(theValue / theMultiplicity));
    }

    @Override
    protected ValueOrError finalizeDecimalAggregation(double theValue, long theMultiplicity) {
        BigDecimal dec = new BigDecimal(theValue);
        // DECIMAL64 bounds the quotient to 16 significant digits, so a non-terminating result such
        // as 1 divided by 3 is rounded instead of throwing ArithmeticException.
        return ValueOrError.General.of(Values.literal(dec.divide(new BigDecimal(theMultiplicity), MathContext.DECIMAL64)));
    }

    @Override
    public ValueOrError finalizeAggregation(final float theValue, final long theMultiplicity) {
        return ValueOrError.General.of(Values.literal(theValue / theMultiplicity));
    }

    @Override
    protected ValueOrError _getValue() {
        // With no rows counted the mean is reported as Zero, and Divide is never called with a
        // zero divisor.
        if (mCount.getRawValue() == 0L) {
            return ValueOrError.Zero;
        }
        return mDivide.evaluate(mSum.get(), mCount.get());
    }

    @Override
    protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
        // The sum is updated first; if it reports an error the method returns before the count is
        // advanced, so the count never covers a value the sum rejected.
        ValueOrError aResult = mSum.aggregate(theMultiplicity, theValue);
        if (aResult != null && aResult.isError()) {
            return aResult;
        }
        mCount.aggregate(theMultiplicity, theValue);
        if (aResult != null && aResult.isError()) {
            return aResult;
        }
        return null;
    }

    @Override
    public Avg copy() {
        return new Avg(this);
    }
}
