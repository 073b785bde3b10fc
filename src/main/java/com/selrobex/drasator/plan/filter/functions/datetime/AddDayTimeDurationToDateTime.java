/*
 * Defines the two-argument function that adds a day-time duration to a date-time. internalEvaluate
 * checks datatypes, then CalendarUtils.addDurationToCalendar parses the date-time and rejects
 * durations whose ordered type is null. It adds the duration to a clone, so the argument literal
 * is left unchanged, and returns the sum typed as the first argument's datatype.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class AddDayTimeDurationToDateTime extends AbstractFunction implements DateTimeFunction {

	public AddDayTimeDurationToDateTime() {
		super(2, "http://www.w3.org/2003/11/swrlb#addDayTimeDurationToDateTime");
	}

	public AddDayTimeDurationToDateTime(final Expression theLeft, final Expression theRight) {
	    this();

	    // Calling this() first sets arity and IRI; the array then holds the two operands in left,
	    // right order, which internalEvaluate reads as date-time then duration.
	    mArgs = new Expression[] {theLeft, theRight};
	}

	private AddDayTimeDurationToDateTime(AddDayTimeDurationToDateTime theExpr) {
	    super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Adds a day-time duration to a date-time and returns the new date-time.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		if (!assertTypedLiteral(theArgs[0], Datatype.DATETIME) || !assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
			return ValueOrError.Error;
		}

		return CalendarUtils.addDurationToCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public AddDayTimeDurationToDateTime copy() {
		return new AddDayTimeDurationToDateTime(this);
	}
}
