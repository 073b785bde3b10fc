/*
 * Defines the two-argument function that adds a year-month duration to a date. The arguments pass
 * a datatype check, then CalendarUtils.addDurationToCalendar adds the duration to a cloned
 * calendar via XMLGregorianCalendar.add. The result comes back as a date literal because it keeps
 * the first argument's datatype.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class AddYearMonthDurationToDate extends AbstractFunction implements DateTimeFunction {

	public AddYearMonthDurationToDate() {
		super(2, "http://www.w3.org/2003/11/swrlb#addYearMonthDurationToDate");
	}

	public AddYearMonthDurationToDate(final Expression theLeft, final Expression theRight) {
	    this();

	    mArgs = new Expression[] {theLeft, theRight};
	}

	private AddYearMonthDurationToDate(AddYearMonthDurationToDate theExpr) {
	    super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Adds a year-month duration to a date and returns the new date.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// A day-time duration here fails the second check and yields Error, even though
		// addDurationToCalendar itself accepts any ordered duration type.
		if (!assertTypedLiteral(theArgs[0], Datatype.DATE) || !assertTypedLiteral(theArgs[1], Datatype.DURATION_YEARMONTH)) {
			return ValueOrError.Error;
		}

		return CalendarUtils.addDurationToCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public AddYearMonthDurationToDate copy() {
		return new AddYearMonthDurationToDate(this);
	}
}
