/*
 * Defines the two-argument function that adds a day-time duration to a time value, with its arity
 * given as the single-point range 2. Once both datatypes check out,
 * CalendarUtils.addDurationToCalendar does the work and returns Error if no calendar value can be
 * obtained or the duration has no ordered type.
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

public final class AddDayTimeDurationToTime extends AbstractFunction implements DateTimeFunction {

	public AddDayTimeDurationToTime() {
		super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#addDayTimeDurationToTime");
	}

	public AddDayTimeDurationToTime(final Expression theLeft, final Expression theRight) {
	    this();

	    mArgs = new Expression[] {theLeft, theRight};
	}

	private AddDayTimeDurationToTime(AddDayTimeDurationToTime theExpr) {
	    super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Adds a day-time duration to a time and returns the new time.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// Short-circuit evaluation means the duration check runs only after the first argument is
		// confirmed to be a time literal; either failure returns Error.
		if (!assertTypedLiteral(theArgs[0], Datatype.TIME) || !assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
			return ValueOrError.Error;
		}

		return CalendarUtils.addDurationToCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public AddDayTimeDurationToTime copy() {
		return new AddDayTimeDurationToTime(this);
	}
}
