/*
 * Defines the two-argument function that sums two year-month durations, with its arity given as
 * the single-point range 2. Once both arguments are checked as year-month duration literals,
 * CalendarUtils.addDurations adds their DurationUtils.toMonths counts and builds a new duration
 * typed DURATION_YEARMONTH.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Range;

public final class AddYearMonthDurations extends AbstractFunction implements DateTimeFunction {

	public AddYearMonthDurations() {
		super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#addYearMonthDurations");
	}

	public AddYearMonthDurations(final Expression theLeft, final Expression theRight) {
	    this();

	    mArgs = new Expression[] {theLeft, theRight};
	}

	private AddYearMonthDurations(AddYearMonthDurations theExpr) {
	    super(theExpr);
	}

    @Override
    public String getDescription() {
        return "Adds two year-month durations and returns the result.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        if (!assertTypedLiteral(theArgs[0], Datatype.DURATION_YEARMONTH) || !assertTypedLiteral(theArgs[1], Datatype.DURATION_YEARMONTH)) {
            return ValueOrError.Error;
        }

        return CalendarUtils.addDurations((Literal) theArgs[0], (Literal) theArgs[1]);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        // Passing this with its concrete static type lets Java's compile-time overload resolution
        // pick the visitor method for this class, which is why the override is repeated in each
        // class here.
        theVisitor.visit(this);
    }

    @Override
    public AddYearMonthDurations copy() {
        return new AddYearMonthDurations(this);
    }
}
