/*
 * SAMPLE aggregate keeping the first value it is given and ignoring the rest until reset, which
 * clears the kept value after the base state.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * SAMPLE: a value of a group, the first one seen. Unbound values and errors are left out.
 */
public final class Sample extends AbstractAggregate {

    private Value mValue;

    public Sample() {
        super("SAMPLE");
    }

    Sample(final boolean theDistinct, final Expression theExpr) {
        super(theDistinct, Lists.newArrayList(theExpr), "SAMPLE");
    }

    private Sample(final Sample theAggregate) {
        super(theAggregate);
    }

    @Override
    public String getDescription() {
        return "Returns a value of a group.";
    }

    @Override
    public void reset() {
        super.reset();
        mValue = null;
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        // Later values never replace the first; for example, b, a, c yields b.
        if (mValue == null) {
            mValue = theValue;
        }
        // Returns null for every solution; the kept value is read only through _getValue.
        return null;
    }

    @Override
    protected ValueOrError _getValue() {
        // An empty group gives an error, not an unbound value.
        return mValue == null ? ValueOrError.Error : ValueOrError.General.of(mValue);
    }

    @Override
    public Sample copy() {
        return new Sample(this);
    }

    @Override
    public ErrorBehaviour getErrorBehaviour() {
        return ErrorBehaviour.Never;
    }
}
