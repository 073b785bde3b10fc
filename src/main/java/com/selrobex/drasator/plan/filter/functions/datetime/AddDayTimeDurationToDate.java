/*
 * Implements a two-argument filter function, registered under its SWRL builtin IRI, that adds a
 * day-time duration to a date. Evaluation type-checks both arguments and hands them to
 * CalendarUtils.addDurationToCalendar, which clones the date, adds the duration and returns a
 * literal that keeps the date's datatype.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class AddDayTimeDurationToDate extends AbstractFunction implements DateTimeFunction {

	public AddDayTimeDurationToDate() {
		super(2, "http://www.w3.org/2003/11/swrlb#addDayTimeDurationToDate");
	}

	public AddDayTimeDurationToDate(final Expression theLeft, final Expression theRight) {
	    this();

	    mArgs = new Expression[] {theLeft, theRight };
	}

	private AddDayTimeDurationToDate(AddDayTimeDurationToDate theExpr) {
	    super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Adds a day-time duration to a date and returns the new date.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// An argument of the wrong datatype yields Error rather than an exception, and the casts
		// to Literal below depend on both checks passing.
		if (!assertTypedLiteral(theArgs[0], Datatype.DATE) || !assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
			return ValueOrError.Error;
		}

		return CalendarUtils.addDurationToCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public AddDayTimeDurationToDate copy() {
		return new AddDayTimeDurationToDate(this);
	}
}
