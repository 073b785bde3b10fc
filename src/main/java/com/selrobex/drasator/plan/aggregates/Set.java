/*
 * Aggregate collecting the ids of the values bound to its single variable argument, without
 * duplicates and in the order first seen, and returning them as an array literal. It overrides
 * compute to read each id straight from the solution, so its aggregate method does nothing. reset
 * clears the collected ids.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.LinkedHashSet;
import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Constructs an array of the distinct elements of a group, in the order they are first seen.
 */
public class Set extends AbstractAggregate {

    /**
     * Used as the aggregate's name by the no-argument constructor, through its string form.
     */
    public static final IRI IRI = Values.iri("tag:drasator:api:set");

    /**
     * The LinkedHashSet drops repeated ids and keeps insertion order; for example, ids 4, 9, 4, 2
     * give [4, 9, 2].
     */
    private final java.util.Set<Long> mValues = new LinkedHashSet<>();

    public Set() {
        super(IRI.toString());
    }

    public Set(Set theAgg) {
        super(theAgg);
    }

    @Override
    public String getDescription() {
        return "Constructs an array of the distinct elements in the order they are first seen.";
    }

    @Override
    public void reset() {
        mValues.clear();
    }

    @Override
    protected ValueOrError _getValue() {
        // Longs.toArray walks the set in iteration order, so the array follows the order in which
        // ids were first seen.
        return ValueOrError.General.of(new ArrayLiteral(Longs.toArray(mValues)));
    }

    @Override
    protected ValueOrError compute(final ValueSolution theValueSolution) {
        // The cast requires the argument to be a Variable, since setArgs checks only the number of
        // arguments.
        long aValue = ((Variable) getArg()).longValue(theValueSolution);
        // unbound values are skipped
        if (aValue != 0) {
            mValues.add(aValue);
        }
        return null;
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        // Not called by the compute method above, which collects each id itself.
        return null;
    }

    @Override
    public void setArgs(final List<Expression> theArgs) {
        // Exactly one argument is accepted; any other count throws IllegalArgumentException before
        // the arguments are stored.
        Preconditions.checkArgument(theArgs.size() == 1, "Set aggregate function takes one argument, %s found", Integer.toString(theArgs.size()));
        super.setArgs(theArgs);
    }

    @Override
    public Set copy() {
        return new Set(this);
    }

    @Override
    public ErrorBehaviour getErrorBehaviour() {
        return ErrorBehaviour.Never;
    }
}
