/*
 * Aggregate that collects the long values of one variable, in the order solutions arrive, into an
 * ArrayLiteral. It overrides compute to read the value straight from the solution, bypassing
 * argument evaluation and the aggregate step, and declares ErrorBehaviour.Never.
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

import java.util.ArrayList;
import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.Longs;

public class Array extends AbstractAggregate {

    public static final IRI IRI = Values.iri("tag:drasator:api:array");
    /**
     * Values gathered since the last reset; _getValue turns them into a long array.
     */
    private final List<Long> mValues = new ArrayList<>();

    public Array() {
        super(IRI.toString());
    }

    public Array(Array theAgg) {
        super(theAgg);
    }

    @Override
    public String getDescription() {
        return "Constructs an array of elements in the order they are seen.";
    }

    @Override
    public void reset() {
        mValues.clear();
    }

    @Override
    protected ValueOrError _getValue() {
        return ValueOrError.General.of(new ArrayLiteral(Longs.toArray(mValues)));
    }

    @Override
    protected ValueOrError compute(final ValueSolution theValueSolution) {
        // The argument must be a Variable for this cast. For example, rows with values 5, 0, 7 add
        // 5 and 7, leaving [5, 7]. evaluate returns null for every row.
        long aValue = ((Variable)getArg()).longValue(theValueSolution);
        if (aValue != 0) { // skip unbound values
            mValues.add(aValue);
        }
        return null;
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        return null;
    }

    @Override
    public void setArgs(final List<Expression> theArgs) {
        // Exactly one argument is accepted, matching the single variable read in compute.
        Preconditions.checkArgument(theArgs.size() == 1, "Array aggregate function takes one argument, %s found", Integer.toString(theArgs.size()));
        super.setArgs(theArgs);
    }

    @Override
    public Array copy() {
        return new Array(this);
    }

    @Override
    public ErrorBehaviour getErrorBehaviour() {
        return ErrorBehaviour.Never;
    }
}
