/*
 * Wraps a solution together with a cache of its ORDER BY sort keys, one slot per ordering term.
 * getValue evaluates a term's expression the first time the comparator asks for it and caches the
 * result. An evaluation error is cached as the UNIT sentinel, so it is evaluated only once and
 * reported as null afterwards.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OrderableSolution implements Copyable<OrderableSolution> {
    private static final Logger LOGGER = LoggerFactory.getLogger(OrderableSolution.class);
    /**
     * A null slot means that term has not been evaluated yet.
     */
    private final Value[] mValues;
    private final Solution mSoln;

    public OrderableSolution(Solution theSoln, int size) {
        mValues = new Value[size];
        mSoln = theSoln;
    }

    private OrderableSolution(OrderableSolution theOrderableSolution) {
        mSoln = theOrderableSolution.mSoln.copy();
        // The solution is copied but the cache array is shared, so a key computed through either
        // object is visible to both.
        mValues = theOrderableSolution.mValues;
    }

    @Override
    public OrderableSolution copy() {
        return new OrderableSolution(this);
    }

    @Override
    public String toString() {
        return mSoln.toString();
    }

    /**
     * Any exception is logged and turned into an error result, so the comparison can continue.
     */
    private static ValueOrError eval(ValueSolution sol, OrderBy oderBy) {
        try {
            return oderBy.getExpression().evaluate(sol);
        } catch (Exception e) {
            LOGGER.error("ORDER BY evaluation exception ", e);
            return ValueOrError.Error;
        }
    }

    /**
     * A fresh blank node used only as an identity marker for error results; it is compared with
     * ==.
     */
    private static final Value UNIT = Values.bnode();

    Value getValue(int theIndex, ValueSolution val, OrderBy theOrder) {
        if (mValues[theIndex] == null) {
            // The shared ValueSolution is pointed at this solution before each evaluation.
            val.setSolution(mSoln);
            ValueOrError ret = eval(val, theOrder);
            if (ret.isError()) {
                mValues[theIndex] = UNIT;
                return null;
            } else {
                mValues[theIndex] = ret.value();
                return mValues[theIndex];
            }
        }

        if (mValues[theIndex] == UNIT)
            return null;

        return mValues[theIndex];
    }

    public Solution solution() {
        return mSoln;
    }

    public void incrementMultiplicity(long theIncrement) {
        mSoln.setMultiplicity(mSoln.getMultiplicity() + theIncrement);
    }

    /**
     * Captures the term count, so every wrapper's cache has exactly one slot per ORDER BY term.
     */
    public static Function<Solution, OrderableSolution> transform(List<OrderBy> theOrder) {
        int len = theOrder.size();
        return (solution) -> new OrderableSolution(solution, len);
    }
}
