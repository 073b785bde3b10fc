/*
 * Implements the second-extraction function for filter expressions, returning a decimal that keeps
 * fractional seconds. Time, dateTime and dateTimeStamp literals give the whole second plus any
 * fractional second. A day-time duration gives its seconds field reduced below 60 and signed by
 * the duration's sign. A year-month duration gives zero. Other datatypes, non-literal arguments
 * and calendar values that fail to convert yield Error.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLCalendar;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

/**
 * Extracts the seconds from a time or calendar object.
 *
 * The XPath functions are seconds-from-dateTime, seconds-from-time, seconds-from-duration
 *
 *
 */
public final class Seconds extends AbstractFunction implements DateTimeFunction {

	public Seconds() {
		super(1, new String[]{"SECONDS", XPathFunctions.seconds_from_dateTime.toString(), XPathFunctions.seconds_from_time.toString(), XPathFunctions.seconds_from_duration.toString()});
	}

	public Seconds(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Seconds(final Seconds theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return "Extracts the seconds from a calendar literal or converts a duration literal into number of seconds.";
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
		XMLCalendar aCal;
		switch (aDatatype) {
			case TIME:
			case DATETIME:
			case DATETIMESTAMP:
				try {
					aCal = Literal.xmlCalendarValue(aLiteral);
					// A calendar without fractional seconds reports null here, so zero is used
					// instead; for example, second 12 with fraction 0.25 gives 12.25.
					BigDecimal aFractionalSecond = aCal.getFractionalSecond() != null ? aCal.getFractionalSecond() : BigDecimal.ZERO;
					return ValueOrError.General.of(Values.literal(aFractionalSecond.add(new BigDecimal(aCal.getSecond()))));
				}
				catch (IllegalArgumentException e) {
					return ValueOrError.Error;
				}
			case DURATION_DAYTIME:
				final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
				// A null duration from the helper becomes Error instead of causing a
				// NullPointerException on the next line.
				if (aDuration == null) {
					return ValueOrError.Error;
				}
				final BigDecimal aSeconds = (BigDecimal) aDuration.getField(DatatypeConstants.SECONDS);
				// An absent seconds field counts as zero; otherwise only the remainder by 60 is
				// kept. For example, a field of 75.5 gives 15.5, while a field of 15.5 stays 15.5.
				BigDecimal aResult = aSeconds == null
				                     ? BigDecimal.ZERO
				                     : aSeconds.divideAndRemainder(BigDecimal.valueOf(60))[1];
				// For -PT30S the field is 30 and getSign is -1, so the result below is -30.
				boolean isNegative = aDuration.getSign() < 0;
				// the duration field is the absolute value, so the sign is applied separately
				return ValueOrError.General.of(Values.literal(isNegative ? aResult.negate() : aResult));
			case DURATION_YEARMONTH:
				// A year-month duration has no seconds, so zero is returned as a decimal to match
				// the type of the other branches.
				return ValueOrError.General.of(Values.literal(BigDecimal.ZERO));
			default:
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
	public Seconds copy() {
		return new Seconds(this);
	}
}
