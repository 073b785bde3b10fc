/*
 * Base for aggregates whose partial and final values fit in a single long, so they can be combined
 * in place during execution. A caller takes the literal for each solution from getLiteralToInline,
 * folds partial values with aggregateInlined into a PartialResult, and finally calls the public
 * finalizeAggregation with the raw long, its datatype and the multiplicity. That method decodes
 * the long according to the datatype and hands it to the matching protected finalize overload,
 * whose default throws, so subclasses override the overloads for the types they accept.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.util.DurationUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Values;

import java.util.List;

/**
 * Parent class for fixed size values aggregates.
 * 
 * Aggregates that work with fixed size types
 * (int, long, float, double, datetime, duration) are treated as fixed size aggregates,
 * and aggregates that work with strings as non fixed size aggregates.
 * 
 * Fixed size means their results can always be represented as a fixed size entity.
 */
public abstract class FixedSizeValueAggregate extends AbstractAggregate {

    /**
     * Mutable holder for an inlined partial value; mValue is either an integer or the raw bits of
     * a floating-point value, as mDatatype indicates.
     */
    public static class PartialResult {
        public long mValue;
        /**
         * -1 means no datatype has been recorded yet.
         */
        public int mDatatype = -1;

        public long longValue() {
            return mValue;
        }

        public boolean isError() {
            return false;
        }

        /**
         * Shared marker for a failed partial result; its value cannot be read, since longValue
         * throws.
         */
        public static final PartialResult Error = new PartialResult() {
            @Override
            public long longValue() {
                throw new IllegalArgumentException();
            }
            @Override
            public boolean isError() {return true;}
        };
    }

    /**
     * Placeholder argument for aggregates built without arguments; reaching evaluate on it means a
     * subclass relied on getLiteralToInline without overriding it.
     */
    class AggregateErrorExpression extends ErrorExpression {
        @Override
        public ValueOrError evaluate(final ValueSolution theValueSolution) {
            throw new IllegalStateException("Wrong usage of FixedSizeValueAggregate. should be overridden for " + FixedSizeValueAggregate.this.getClass().getName());
        }
    }

    /**
     * Fixed at construction from the first argument; later changes to the argument list are not
     * reflected here.
     */
    private final Expression mArgExpression;

    /**
     * One result holder per aggregate, reused by every aggregateInlined call of that instance.
     */
    final PartialResult mResult = new PartialResult();

    FixedSizeValueAggregate(final String... theURIs) {
        super(theURIs);
        mArgExpression = new AggregateErrorExpression();
    }

    FixedSizeValueAggregate(final boolean theDistinct, final List<Expression> theArgs, final String... theURIs) {
        super(theDistinct, theArgs, theURIs);
        // Falls back to the error placeholder when there is no argument, so getLiteralToInline
        // fails loudly instead of with an index error.
        mArgExpression = (getArgsCount() > 0) ? getArg() : new AggregateErrorExpression();
    }

    FixedSizeValueAggregate(final FixedSizeValueAggregate theAggregate) {
        super(theAggregate);
        mArgExpression = (getArgsCount() > 0) ? getArg() : new AggregateErrorExpression();
    }

    public abstract PartialResult aggregateInlined(final long theCurrentValue,
                                                   final int theCurrentDataType,
                                                   final long theNextValue,
                                                   final int theNextDataType);

    /**
     * By default the literal is the argument's value for this solution; Count overrides this to
     * supply its own contribution.
     */
    public ValueOrError getLiteralToInline(final ValueSolution theValueSolution) {
        return mArgExpression.evaluate(theValueSolution);
    }

    /**
     * Always true: inlined partial values can be grouped in any order.
     */
    public final boolean isAssociative() {
        return true;
    }

    /**
     * By default the multiplicity count is needed to finalize the result, as with the division in
     * Avg.
     */
    public boolean requireCount() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFixedSizeAggregate() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAppropriateDataType(final Datatype theDataType) {
        // Only numeric types qualify; dates, durations, booleans and strings are rejected here
        // even though finalizeAggregation can decode some of them.
        switch (theDataType) {
            case INT: case SHORT: case BYTE:
            case UNSIGNED_INT: case UNSIGNED_BYTE: case UNSIGNED_SHORT:
            case INTEGER:
            case DECIMAL:
            case LONG: case UNSIGNED_LONG:
            case FLOAT:
            case DOUBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The protected overloads throw unless a subclass overrides them; the argument order (value,
     * multiplicity, datatype) distinguishes this one from the public dispatcher below.
     */
    protected ValueOrError finalizeAggregation(final long theValue,
                                             final long theMultiplicity,
                                             final Datatype theDataType) {
        throw new IllegalStateException("Wrong aggregate's implementation " + getClass().getName());
    }

    protected ValueOrError finalizeAggregation(final double theValue,
                                             final long theMultiplicity) {
        throw new IllegalStateException("Wrong aggregate's implementation " + getClass().getName());
    }

    protected ValueOrError finalizeDecimalAggregation(final double theValue,
                                               final long theMultiplicity) {
        throw new IllegalStateException("Wrong aggregate's implementation " + getClass().getName());
    }

    protected ValueOrError finalizeAggregation(final float theValue,
                                             final long theMultiplicity) {
        throw new IllegalStateException("Wrong aggregate's implementation " + getClass().getName());
    }

    /**
     * Decodes the raw long by datatype: integer types are passed as they are, DECIMAL and DOUBLE
     * are read as double bits, and FLOAT may be either width.
     */
    public ValueOrError finalizeAggregation(final long theValue,
                                          final Datatype theDataType,
                                          final long theMultiplicity) {
        switch (theDataType) {
            case INT: case SHORT: case BYTE:
            case UNSIGNED_INT: case UNSIGNED_BYTE: case UNSIGNED_SHORT:
            case INTEGER:
            case LONG: case UNSIGNED_LONG:
                return finalizeAggregation(theValue, theMultiplicity, theDataType);

            case DECIMAL:
                // DECIMAL partial values are stored as double bits and reach the decimal finalizer
                // as a double.
                return finalizeDecimalAggregation(Double.longBitsToDouble(theValue),
                                                  theMultiplicity);

            case FLOAT:
                // A FLOAT partial can hold either float bits or double bits;
                // MathUtils.isFloatValue decides, and only the low 32 bits are used in the float
                // case.
                if (MathUtils.isFloatValue(theValue)) {
                    return finalizeAggregation(Float.intBitsToFloat((int)theValue),
                                               theMultiplicity);
                }
                else {
                    return finalizeAggregation(Double.longBitsToDouble(theValue),
                                               theMultiplicity);
                }

            case DOUBLE:
                return finalizeAggregation(Double.longBitsToDouble(theValue),
                                           theMultiplicity);

            // These types are turned into a literal directly, without applying the multiplicity or
            // calling a subclass overload.
            case BOOLEAN:
                return ValueOrError.General.of(Values.literal(theValue, theDataType));

            case DATE: case DATETIME:
                return ValueOrError.General.of(MathUtils.extractCalendar(theDataType, theValue));

            // All three duration types are rebuilt through DurationUtils.newDurationDayTime from
            // the stored long.
            case DURATION: case DURATION_DAYTIME: case DURATION_YEARMONTH:
                return ValueOrError.General.of(Values.literal(DurationUtils.newDurationDayTime(theValue)));

            default:
                // Any other datatype has no fixed-size encoding and yields the shared error value.
                return ValueOrError.Error;
        }
    }
}
