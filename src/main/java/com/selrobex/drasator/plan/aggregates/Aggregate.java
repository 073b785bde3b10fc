package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Datatype;

/**
 * <p>A single aggregate which is applied to a set of values from a single variable.</p>
 *
 */
public interface Aggregate extends Function, AutoCloseable {

    /**
     * How an aggregate treats erroneous input. AbstractAggregate ignores input errors only for
     * Never.
     */
    enum ErrorBehaviour { Never, MayRaise, InputDependent }
    /**
     *
     * @param theValueSolution The values from the current solution
     * @return a value or an erroneous value
     */
    @Override
    ValueOrError evaluate(ValueSolution theValueSolution);

    /**
     * get the determined result value from the aggregate
     *
     * @return a value or an erroneous value
     */
    ValueOrError get();

    /**
     * true if we operate on the values of the operand bag without duplicates
     *
     * @return whether or not this is a DISTINCT function
     */
    boolean isDistinct();

    /**
     * used for queries: count is fixed size
     * @return in theory the aggregate will end with the same size of data structure no matter the input
     */
    default boolean isFixedSizeAggregate() {
        // Aggregates are assumed to grow with their input unless they override this.
        return false;
    }

    default boolean isAppropriateDataType(Datatype theDataType) {
        // By default, no datatype is accepted.
        return false;
    }

    ErrorBehaviour getErrorBehaviour();

    @Override
    Aggregate copy();

    Expression getArg();

    /**
     * Reset to the same state as before open was called
     */
    void reset();
    /**
     * Does whatever must be done to cleanup any temporary spill files, etc.  Nothing should be done in a finalizer
     * to ensure that temporary files are handled.
     */
    @Override
    void close();
}
