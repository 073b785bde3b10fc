/*
 * Implements the month-extraction function for filter expressions by evaluating one literal and
 * branching on its datatype. Types accepted by isDateType give the month field of the parsed
 * calendar, as do gYearMonth, gMonth and gMonthDay. A year-month duration gives its months beyond
 * whole years, and a day-time duration gives zero. Any other datatype or a non-literal argument
 * yields Error.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.util.DurationUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.List;

import javax.xml.datatype.Duration;

/**
 * Extracts the months from a date/dateTime object.
 *
 * The XPath functions are month-from-dateTime, month-from-date, months-from-duration
 *
 *
 */
public final class Month extends AbstractFunction implements DateTimeFunction {

	/**
	 * This constructor is package-private, unlike the list constructor, so code outside this
	 * package builds instances through the list constructor.
	 */
	Month() {
		super(1, new String[]{"MONTH", XPathFunctions.month_from_dateTime.toString(), XPathFunctions.month_from_date.toString(), XPathFunctions.months_from_duration.toString()});
	}

	public Month(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Month(final Month theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return "Extracts the month from a calendar literal or converts a duration literal into number of months.";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal) theArgs[0];

		final Datatype aDatatype = aLiteral.datatype();
		// Besides the types accepted by isDateType, the three partial Gregorian types that carry a
		// month field are accepted explicitly.
		if (DateTimeFunction.isDateType(aDatatype) || aDatatype.equals(Datatype.GYEARMONTH) || aDatatype.equals(Datatype.GMONTH) || aDatatype.equals(Datatype.GMONTHDAY)) {
			try {
				return ValueOrError.Int.of(Literal.xmlCalendarValue(aLiteral).getMonth());
			}
			catch (IllegalArgumentException e) {
				return ValueOrError.Error;
			}
		}
		else if (aDatatype == Datatype.DURATION_YEARMONTH) {
			final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
			long aMonths = DurationUtils.toMonths(aDuration);
			// Keeps only the months beyond whole years; a total of 29 months gives 29 % 12 = 5.
			// The cast to int cannot overflow because the remainder lies between -11 and 11.
			return ValueOrError.Int.of((int)(aMonths % 12));
		}
		else if (aDatatype == Datatype.DURATION_DAYTIME) {
			// A day-time duration has no month part, so the answer is zero.
			return ValueOrError.Zero;
		}
		else {
			return ValueOrError.Error;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Month copy() {
		return new Month(this);
	}
}
