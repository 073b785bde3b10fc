/*
 * Implements the minute-extraction function for filter expressions by evaluating one literal and
 * branching on its datatype. Types accepted by DateTimeFunction.isTimeType give the minute field
 * of the literal's parsed calendar. A day-time duration gives the minutes left over after whole
 * hours are removed. A year-month duration gives zero, and any other datatype or a non-literal
 * argument yields Error.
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
 * Extracts the minutes from a time or calendar object.
 *
 * The XPath functions are minutes-from-dateTime, minutes-from-time, minutes-from-duration
 *
 *
 */
public final class Minutes extends AbstractFunction implements DateTimeFunction {

	public Minutes() {
		// Declares exactly one argument and four names: the short name MINUTES and the three XPath
		// minutes-from functions.
		super(1, new String[]{"MINUTES", XPathFunctions.minutes_from_dateTime.toString(), XPathFunctions.minutes_from_time.toString(), XPathFunctions.minutes_from_duration.toString()});
	}

	public Minutes(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Minutes(final Minutes theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return "Extracts the minutes from a time literal or converts a duration literal into number of minutes.";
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
				return ValueOrError.Int.of(Literal.xmlCalendarValue(aLiteral).getMinute());
			}
			catch (IllegalArgumentException e) {
				return ValueOrError.Error;
			}
		}
		else if (aDatatype == Datatype.DURATION_DAYTIME) {
			final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
			long aMillis = DurationUtils.toMillis(aDuration);
			// Takes whole seconds modulo one hour, then divides by 60. For example, PT1H45M30S is
			// 6,330 s, and 6,330 % 3,600 = 2,730, so 2,730 / 60 = 45. Both the hours and the
			// leftover seconds drop out.
			long aHours = ((aMillis / 1000) % (3600)) / 60;
			return ValueOrError.General.of(Values.literal(aHours, Datatype.INTEGER));
		}
		else if (aDatatype == Datatype.DURATION_YEARMONTH) {
			// A year-month duration has no minute part, so the answer is a constant zero.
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
	public Minutes copy() {
		return new Minutes(this);
	}
}
