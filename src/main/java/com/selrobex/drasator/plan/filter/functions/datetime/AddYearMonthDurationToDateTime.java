/*
 * Defines the two-argument function that adds a year-month duration to a date-time.
 * internalEvaluate checks the datatypes and delegates to CalendarUtils.addDurationToCalendar. That
 * method returns Error if the date-time cannot be turned into a calendar or the duration has no
 * ordered type, and otherwise a new date-time literal.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class AddYearMonthDurationToDateTime extends AbstractFunction implements DateTimeFunction {
	/**
	 * Create a new instance
	 */
	public AddYearMonthDurationToDateTime() {

		// Fixes the arity at exactly two arguments and sets the function IRI; the two-operand
		// constructor relies on both through this().
		super(2, "http://www.w3.org/2003/11/swrlb#addYearMonthDurationToDateTime");
	}

	public AddYearMonthDurationToDateTime(final Expression theLeft, final Expression theRight) {
	    this();

	    mArgs = new Expression[] {theLeft, theRight};
	}

	private AddYearMonthDurationToDateTime(AddYearMonthDurationToDateTime theExpr) {
	    super(theExpr);
	}

	@Override
	public String getDescription() {

		return "Adds a year-month duration to a date-time and returns the new date-time.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		if (!assertTypedLiteral(theArgs[0], Datatype.DATETIME) || !assertTypedLiteral(theArgs[1], Datatype.DURATION_YEARMONTH)) {
			return ValueOrError.Error;
		}

		return CalendarUtils.addDurationToCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public AddYearMonthDurationToDateTime copy() {
		return new AddYearMonthDurationToDateTime(this);
	}
}
