/*
 * MIN aggregate keeping the smallest value seen so far in mValue and comparing each new value
 * against it with the extended value comparator. reset clears the kept value, and _getValue turns
 * an empty group into an error.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * MIN: the smallest value of a group, in the order of ORDER BY. Unbound values and errors are left out.
 */
public final class Min extends AbstractAggregate {

    private Value mValue;

    public Min() {
        super("MIN");
    }

    Min(final boolean theDistinct, final Expression theExpr) {
        super(theDistinct, Lists.newArrayList(theExpr), "MIN");
    }

    private Min(final Min theAggregate) {
        super(theAggregate);
    }

    @Override
    public String getDescription() {
        return "Returns the smallest value of a group.";
    }

    @Override
    public void reset() {
        // The base state is cleared first, then the kept value.
        super.reset();
        mValue = null;
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        // The first value is taken without any comparison.
        if (mValue == null) {
            mValue = theValue;
        }
        else {
            final ValueOrError.Int aComparison = ValueComparator.EXTENDED.compare(theValue, mValue);
            // A value that cannot be compared with the current minimum is ignored rather than
            // failing the group, and a tie keeps the earlier value; for example, 5, 2, 2 keeps the
            // first 2.
            if (!aComparison.isError() && aComparison.intValue() < 0) {
                mValue = theValue;
            }
        }
        // Returns null for every solution; the minimum is read only through _getValue.
        return null;
    }

    @Override
    protected ValueOrError _getValue() {
        // An empty group gives an error, not an unbound value.
        return mValue == null ? ValueOrError.Error : ValueOrError.General.of(mValue);
    }

    @Override
    public Min copy() {
        return new Min(this);
    }

    @Override
    public ErrorBehaviour getErrorBehaviour() {
        return ErrorBehaviour.Never;
    }
}
