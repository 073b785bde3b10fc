package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.List;
import java.util.function.ToDoubleFunction;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An aggregate implementation that uses commons math internal to perform a variety of
 * statistical aggregate functions over doubles and floats.
 * <p>
 * For integers and decimals a conversion is currently required, which is unfortunate. We require
 * decimals to be converted to double, which means we lose the precision and serves to cast
 * some doubt on the usage of decimals here.
 * <p>
 * Additional streaming calculations are currently possible.  Aggregates that might be better implemented
 * using a different strategy (min/max etc.) are also possible.
 *
 */
public abstract class SummaryStatisticsAggregate extends AbstractAggregate {

    /**
     * Returned for every accepted value to signal success; its number plays no part in the final
     * result.
     */
    private static ValueOrError INTERMEDIATE = ValueOrError.Double.of(0.0);

    private final SummaryStatistics stats;
    private final ToDoubleFunction<SummaryStatistics> functor;

    public SummaryStatisticsAggregate(final String name, final ToDoubleFunction<SummaryStatistics> functor) {
        super("tag:drasator:api:" + name);
        this.functor = functor;
        stats = new SummaryStatistics();
    }

    protected SummaryStatisticsAggregate(final SummaryStatisticsAggregate theAgg) {
        super(theAgg);
        functor = theAgg.functor;
        // A copy shares the function but starts with empty statistics.
        stats = new SummaryStatistics();
    }

    @Override
    public ErrorBehaviour getErrorBehaviour() {
        return ErrorBehaviour.MayRaise;
    }

    @Override
    public void reset() {
        stats.clear();
    }

    @Override
    protected ValueOrError _getValue() {
        // In commons math, statistics over no values are NaN for measures such as variance, and a
        // single value gives a variance of 0.0.
        return ValueOrError.Double.of(functor.applyAsDouble(stats));
    }

    @Override
    protected ValueOrError aggregate(final long multiplicity, final Value representation, final Value... rm) {
        if (!(representation instanceof Literal)) {
            return ValueOrError.Error;
        }

        try{
            // Integers and decimals are converted to double, so decimal precision is lost. A
            // literal that cannot be read as a double makes this call return Error.
            double value = Literal.doubleValue((Literal)representation);
            if (multiplicity == 1) {
                stats.addValue(value);
            }
            else {
                // Each occurrence is added separately, so the work grows with multiplicity; a
                // value seen 3 times counts as three samples.
                for (int i = 0; i < multiplicity; i++) {
                    stats.addValue(value);
                }
            }
            return INTERMEDIATE;
        }
        catch(Exception e){
            return ValueOrError.Error;
        }

    }

    @Override
    public void setArgs(final List<Expression> theArgs) {
        // Exactly one argument is allowed.
        Preconditions.checkArgument(theArgs.size() == 1, getName() + " aggregate function takes a single argument, %d found", theArgs.size());
        super.setArgs(theArgs);
    }

    @Override
    public void initialize() {
        stats.clear();
    }
}
