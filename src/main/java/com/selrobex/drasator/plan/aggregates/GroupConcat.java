/*
 * Concatenates the lexical form of each input value, joined by a separator fixed at construction
 * from a constant expression. Values are gathered in a list created on the first aggregate call,
 * with each value repeated as many times as its multiplicity. Reading the value joins the list, or
 * returns an empty string if nothing was ever added. Reset and initialize clear the list but keep
 * it.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Implements {@code GROUP_CONCAT} aggregate
 */
public final class GroupConcat extends AbstractAggregate {

    /**
     * Shared result for an aggregate that never received a value.
     */
    private static final ValueOrError EMPTY = ValueOrError.General.of(Values.literal(""));

    /**
     * Null until the first aggregate call; reset only clears it, so null means that no value has
     * arrived since construction.
     */
    private Collection<String> mValues;
    private String mSep;

    GroupConcat(boolean theDistinct,
                       Expression theSepProvider,
                       Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "GROUP_CONCAT");
        // The separator must be a Constant, because it is read once here and never evaluated per
        // solution.
        Preconditions.checkArgument(theSepProvider != null && theSepProvider instanceof Constant);
        mSep = Value.lex(((Constant) theSepProvider).getValue().value());
    }

    private GroupConcat(GroupConcat theAggregate) {
        // Only the separator is carried over; the collected values are not, so a copy starts
        // empty.
        super(theAggregate);
        mSep = theAggregate.mSep;
    }

    @Override
    public void reset() {
        super.reset();
        if (mValues != null) {
            mValues.clear();
        }
    }

    @Override
    public void initialize() {
        if (mValues != null) {
            mValues.clear();
        }
    }

    public String getSep() {
        return mSep;
    }

    @Override
    public ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        if (mValues == null) {
            mValues = Lists.newArrayList();
        }

        final String aStrValue = Value.lex(theValue);
        // Multiplicity is expanded into repeats: a value "a" with multiplicity 3 adds "a" three
        // times, and a multiplicity of 0 adds nothing.
        for (int i = 0; i < theMultiplicity; i++) {
            mValues.add(aStrValue);
        }
        return null;
    }

    @Override
    protected ValueOrError _getValue() {
        if (mValues == null) {
            return EMPTY;
        }

        // Joined in insertion order, e.g. "a" and "b" with separator ", " give "a, b"; a list that
        // was cleared joins to an empty string too.
        return ValueOrError.General.of(Values.literal(mValues.stream().collect(Collectors.joining(mSep))));
    }

    @Override
    public GroupConcat copy() {
        return new GroupConcat(this);
    }

    @Override
    public String toString() {
        return Aggregates.toExplainString(PlanVarInfo.EMPTY, this);
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            // The cast runs only once super.equals has returned true; the separator is also
            // compared, so aggregates that differ only in separator are not equal.
            return ((GroupConcat) obj).getSep().equals(mSep);
        }
        return false;
    }

    @Override
    public ErrorBehaviour getErrorBehaviour() {
        // Whether evaluation fails depends on the input values.
        return ErrorBehaviour.InputDependent;
    }
}
