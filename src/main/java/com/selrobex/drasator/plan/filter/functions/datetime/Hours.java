/*
 * Implements the hour-extraction function for filter expressions by evaluating one literal and
 * branching on its datatype. Types accepted by DateTimeFunction.isTimeType give the hour field of
 * the literal's parsed calendar. A day-time duration gives the hours left over after whole days
 * are removed. A year-month duration gives zero, and any other datatype or a non-literal argument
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
import com.drasator.stark.Values;

import java.util.List;

import javax.xml.datatype.Duration;

/**
 * Extracts the hours from a calendar object.
 *
 * The XPath functions are hours-from-dateTime, hours-from-time, hours-from-duration
 *
 *
 */
public final class Hours extends AbstractFunction implements DateTimeFunction {

	public Hours() {
		// Declares exactly one argument and four names: the short name HOURS and the three XPath
		// hours-from functions.
		super(1, new String[]{"HOURS", XPathFunctions.hours_from_dateTime.toString(), XPathFunctions.hours_from_time.toString(), XPathFunctions.hours_from_duration.toString()});
	}

	public Hours(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Hours(final Hours theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return "Extracts the hours from a calendar literal or converts a duration literal into number of hours.";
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
		if (DateTimeFunction.isTimeType(aDatatype)) {
			try {
				// If converting the literal to a calendar throws IllegalArgumentException,
				// evaluation returns Error instead of letting the exception escape.
				return ValueOrError.Int.of(Literal.xmlCalendarValue(aLiteral).getHour());
			}
			catch (IllegalArgumentException e) {
				return ValueOrError.Error;
			}
		}
		else if (aLiteral.datatype() == Datatype.DURATION_DAYTIME) {
			final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
			long aMillis = DurationUtils.toMillis(aDuration);
			// Takes whole seconds modulo one day, then divides by an hour. For example, PT1DT2H30M
			// is 95,400 s, and 95,400 % 86,400 = 9,000, so 9,000 / 3,600 = 2. Java's remainder
			// keeps the sign of the dividend, so a negative millisecond count gives a non-positive
			// hour count.
			long aHours = ((aMillis / 1000) % (86400)) / 3600;
			return ValueOrError.General.of(Values.literal(aHours, Datatype.INTEGER));
		}
		else if (aDatatype == Datatype.DURATION_YEARMONTH) {
			// A year-month duration has no hour part, so the answer is a constant zero.
			return ValueOrError.Int.Zero;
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
	public Hours copy() {
		return new Hours(this);
	}
}
