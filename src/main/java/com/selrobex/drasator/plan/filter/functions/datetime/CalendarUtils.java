package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.util.DurationUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.impl.CalendarLiteral;

import java.math.BigDecimal;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Static helpers behind the date, time and duration functions. Bad input is reported as an error
 * value rather than thrown.
 */
public final class CalendarUtils {
	private static final DatatypeFactory DATATYPE_FACTORY = Values.DATATYPE_FACTORY;

	/**
	 * Raw offset of the JVM default zone in minutes, read once at class load. Daylight saving is
	 * not included. A zone at UTC+05:30 gives 330.
	 */
	private static final int DEFAULT_TZ_OFFSET = (int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getRawOffset());

	private CalendarUtils() {
		// Thrown so the class cannot be instantiated even through reflection.
		throw new AssertionError();
	}

	/**
	 * Add a duration to a calendar
	 */
	public static ValueOrError addDurationToCalendar(Literal theDate, Literal theDuration) {
		XMLGregorianCalendar aCalendar = assertCalendarLiteral(theDate);
		if (aCalendar == null) {
			return ValueOrError.Error;
		}

		Duration aDuration = assertDurationLiteral(theDuration);
		// Durations with no ordered type are rejected before any arithmetic.
		if (DurationUtils.getOrderedDurationType(aDuration) == null) {
			return ValueOrError.Error;
		}

		// add() changes the calendar in place, so it works on a clone and leaves the parsed input
		// untouched.
		XMLGregorianCalendar aResult = (XMLGregorianCalendar) aCalendar.clone();
		aResult.add(aDuration);
		// The result takes the datatype of the first argument, so a date stays a date.
		return ValueOrError.General.of(Values.literal(aResult, theDate.datatype()));
	}

	/**
	 * Subtract a duration from a calendar
	 */
	public static ValueOrError subtractDurationFromCalendar(Literal theDate, Literal theDuration) {
		XMLGregorianCalendar aResult = assertCalendarLiteral(theDate);
		if (aResult == null) {
			return ValueOrError.Error;
		}

		// The clone keeps add() from changing the parsed input.
		aResult = (XMLGregorianCalendar) aResult.clone();
		Duration aDuration = assertDurationLiteral(theDuration);
        if (DurationUtils.getOrderedDurationType(aDuration) == null) {
            return ValueOrError.Error;
        }
		// Adding the negated duration subtracts it.
		aResult.add(aDuration.negate());

		return ValueOrError.General.of(Values.literal(aResult, theDate.datatype()));
	}

	/**
	 * Subtract one date/time value from another.
	 *
	 * @param theDate1 first value
	 * @param theDate2 second value
	 * @return time between the two values
	 */
	public static ValueOrError subtractCalendars(Literal theDate1, Literal theDate2) {
		XMLGregorianCalendar aFirstDate = assertCalendarLiteral(theDate1);
		if (aFirstDate == null) {
			return ValueOrError.Error;
		}

		XMLGregorianCalendar aSecondDate = assertCalendarLiteral(theDate2);
		if (aSecondDate == null) {
			return ValueOrError.Error;
		}

		// a value without an explicit timezone is given the default timezone offset
		if (aFirstDate.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
			aFirstDate = (XMLGregorianCalendar) aFirstDate.clone();
			aFirstDate.setTimezone(DEFAULT_TZ_OFFSET);
		}
		if (aSecondDate.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
			aSecondDate = (XMLGregorianCalendar) aSecondDate.clone();
			aSecondDate.setTimezone(DEFAULT_TZ_OFFSET);
		}

		long aFirstLong = aFirstDate.toGregorianCalendar().getTimeInMillis();
		long aSecondLong = aSecondDate.toGregorianCalendar().getTimeInMillis();

		// Positive when the first value is later. Values one day apart give 86400000 ms.
		long aResultMillis = aFirstLong - aSecondLong;

		// The difference is always returned as a day-time duration, never as year-month.
		Duration aResultDuration = DurationUtils.newDurationDayTime(aResultMillis);

		return ValueOrError.General.of(Values.literal(aResultDuration, Datatype.DURATION_DAYTIME));
	}

	/**
	 * Add two durations and return the result. This returns {@link ValueOrError#Error} if one of the arguments isn't an ordered
	 * duration or if the two durations are not of the same type.
	 *
	 * @param theDuration1 duration 1
	 * @param theDuration2 duration 2
	 * @return sum of durations
	 * @throws IllegalArgumentException
	 */
	public static ValueOrError addDurations(Literal theDuration1, Literal theDuration2) throws IllegalArgumentException {
		Duration aDuration1 = assertDurationLiteral(theDuration1);
		DurationUtils.OrderedDurationType aDurationType1 = DurationUtils.getOrderedDurationType(aDuration1);
		if (aDurationType1 == null) {
			return ValueOrError.Error;
		}
		Duration aDuration2 = assertDurationLiteral(theDuration2);
		DurationUtils.OrderedDurationType aDurationType2 = DurationUtils.getOrderedDurationType(aDuration2);
		// Both durations must share one ordered type. Mixing year-month and day-time gives an
		// error value.
		if (aDurationType2 == null || aDurationType1 != aDurationType2) {
            return ValueOrError.Error;
        }

		if (aDurationType1 == DurationUtils.OrderedDurationType.YEAR_MONTH) {
			// Year-month sums are done in whole months: P1Y2M plus P3M is 14 + 3 = 17 months.
			Duration aResult = DurationUtils.newDurationYearMonth(DurationUtils.toMonths(aDuration1) + DurationUtils.toMonths(aDuration2));
			return ValueOrError.General.of(Values.literal(aResult, Datatype.DURATION_YEARMONTH));
		}
		else {
			// Day-time sums are done in milliseconds: PT1H plus PT30M is 3600000 + 1800000 =
			// 5400000 ms.
			Duration aResult = DurationUtils.newDurationDayTime(DurationUtils.toMillis(aDuration1) + DurationUtils.toMillis(aDuration2));
			return ValueOrError.General.of(Values.literal(aResult, Datatype.DURATION_DAYTIME));
		}
	}

	/**
	 * Subtract two durations and return the result
	 */
	public static ValueOrError subtractDurations(Literal theDuration1, Literal theDuration2) {
		Duration aDuration1 = assertDurationLiteral(theDuration1);
		DurationUtils.OrderedDurationType aDurationType1 = DurationUtils.getOrderedDurationType(aDuration1);
		if (aDurationType1 == null) {
			return ValueOrError.Error;
		}

		Duration aDuration2 = assertDurationLiteral(theDuration2);
        DurationUtils.OrderedDurationType aDurationType2 = DurationUtils.getOrderedDurationType(aDuration2);
        if (aDurationType2 == null || aDurationType1 != aDurationType2) {
            return ValueOrError.Error;
        }

        if (aDurationType1 == DurationUtils.OrderedDurationType.YEAR_MONTH) {
			// Subtraction is done in whole months: P1Y minus P2M is 12 - 2 = 10 months.
			Duration aResult = DurationUtils.newDurationYearMonth(DurationUtils.toMonths(aDuration1) - DurationUtils.toMonths(aDuration2));
			return ValueOrError.General.of(Values.literal(aResult, Datatype.DURATION_YEARMONTH));
		}
		else {
			Duration aResult = DurationUtils.newDurationDayTime(DurationUtils.toMillis(aDuration1) - DurationUtils.toMillis(aDuration2));
			return ValueOrError.General.of(Values.literal(aResult, Datatype.DURATION_DAYTIME));
		}
	}

	/**
	 * Multiply a duration and number and return the result
	 */
	public static ValueOrError multiplyDuration(Literal theDuration, Literal theFactor) {
		Duration aDuration = assertDurationLiteral(theDuration);
		if (aDuration == null) {
			return ValueOrError.Error;
		}

        // No ordered type is required here; only a duration that fails to parse gives an error
        // value. The result keeps the duration's datatype.
        BigDecimal aFactor = Literal.decimalValue(theFactor);
        Duration aResultDuration = aDuration.multiply(aFactor);

		return ValueOrError.General.of(Values.literal(aResultDuration, theDuration.datatype()));
	}

	/**
	 * Divide a duration by a number. Raises an error value if the first argument isn't an ordered duration. The result keeps the
	 * datatype of the duration and is rounded to the nearest month or millisecond.
	 */
	public static ValueOrError divideDurationByNumber(Literal theDuration, Literal theFactor) {
		Duration aDuration = assertDurationLiteral(theDuration);
		DurationUtils.OrderedDurationType aDurationType = DurationUtils.getOrderedDurationType(aDuration);
		if (aDurationType == null) {
			return ValueOrError.Error;
		}

		double aFactor = Literal.doubleValue(theFactor);

		Duration aResultDuration;

		// round to nearest month or millisecond
		if (aDurationType == DurationUtils.OrderedDurationType.YEAR_MONTH) {
			long aMonths = DurationUtils.toMonths(aDuration);
			// P1Y divided by 5 gives 12 / 5.0 = 2.4, which rounds to 2 months.
			long aResult = Math.round(aMonths / aFactor);

			aResultDuration = DurationUtils.newDurationYearMonth(aResult);
		}
		else {
			long aMillis = DurationUtils.toMillis(aDuration);
			long aResult;

			if (Double.isInfinite(aFactor)) {
				// dividing by an infinite factor yields a zero duration
				aResult = 0;
			}
			else {
				// PT1S divided by 3 gives 1000 / 3.0 = 333.33, which rounds to 333 ms.
				aResult = Math.round(aMillis / aFactor);
			}

			aResultDuration = DurationUtils.newDurationDayTime(aResult);
		}

		return ValueOrError.General.of(Values.literal(aResultDuration, theDuration.datatype()));
	}

    /**
     * Divide one duration by another and return the result. Return the ratio as a numeric. Note the operand durations must be of the same
     * category, as well as the units!
     * <p>
     * The second argument duration should not be positive or negative infinity.
     * <p/>
     *
     * @param theDividend dividend
     * @param theDivisor divisor
     * @return the division result
     */
    public static ValueOrError divideDurationByDuration(Literal theDividend, Literal theDivisor) {
        Duration aDividend = assertDurationLiteral(theDividend);
        DurationUtils.OrderedDurationType aDurationType1 = DurationUtils.getOrderedDurationType(aDividend);
        if (aDurationType1 == null) {
            return ValueOrError.Error;
        }

        Duration aDivisor = assertDurationLiteral(theDivisor);
        DurationUtils.OrderedDurationType aDurationType2 = DurationUtils.getOrderedDurationType(aDivisor);
        if (aDurationType2 == null || aDurationType1 != aDurationType2) {
            return ValueOrError.Error;
        }

        long aDividendValue;
        // The divisor is a double, so the division is floating point: P1Y by P5M is 12 / 5.0 =
        // 2.4, not 2.
        double aDivisorValue;

        if (aDurationType1 == DurationUtils.OrderedDurationType.YEAR_MONTH) {
            aDividendValue = DurationUtils.toMonths(aDividend);
            aDivisorValue = DurationUtils.toMonths(aDivisor);
        }
        else {
            aDividendValue = DurationUtils.toMillis(aDividend);
            aDivisorValue = DurationUtils.toMillis(aDivisor);
        }

        return ValueOrError.General.of(Values.literal(BigDecimal.valueOf(aDividendValue / aDivisorValue)));
    }

	/**
	 * Compare two durations
	 *
	 * @param theLeft first duration
	 * @param theRight second duration
	 * @return result:  -1, 0, or 1
	 */
	public static ValueOrError.Int compareDurations(Literal theLeft, Literal theRight) {
		Duration aLeft = assertDurationLiteral(theLeft);
		if (aLeft == null) {
			return ValueOrError.Int.Error;
		}

		Duration aRight = assertDurationLiteral(theRight);
        if (aRight == null) {
            return ValueOrError.Int.Error;
        }

        DurationUtils.OrderedDurationType aDurationType1 = DurationUtils.getOrderedDurationType(aLeft);
        DurationUtils.OrderedDurationType aDurationType2 = DurationUtils.getOrderedDurationType(aRight);

		if (aDurationType1 == null || aDurationType2 == null || aDurationType1 != aDurationType2) {
			// could be indeterminate or non-primitive durations, Duration.compare handles this.
			return ValueOrError.Int.normalize(aLeft.compare(aRight));
        }

		long aLeftVal;
		long aRightVal;

		// Durations of the same type compare as plain numbers, so P1D and PT24H are equal at
		// 86400000 ms each.
		if (aDurationType1 == DurationUtils.OrderedDurationType.YEAR_MONTH) {
			aLeftVal = DurationUtils.toMonths(aLeft);
			aRightVal = DurationUtils.toMonths(aRight);
		}
		else {
			aLeftVal = DurationUtils.toMillis(aLeft);
			aRightVal = DurationUtils.toMillis(aRight);
		}

		return ValueOrError.Int.normalize(Longs.compare(aLeftVal, aRightVal));
	}

    /**
	 * Get the {@link Duration} of the given {@link Literal}.
	 *
	 * @param theDuration The {@link Literal} to convert.
	 * @return The {@link Duration}, or {@code null} if the literal is not a valid duration.
	 */
	public static Duration assertDurationLiteral(Literal theDuration) {
        // Any exception during conversion becomes null. Callers check for null or for a missing
        // ordered type.
        try {
            return Literal.durationValue(theDuration);
        }
        catch (Exception e) {
            return null;
        }
	}

	/**
	 * CalendarLiteral values are used directly. Other literals are parsed from their label only
	 * for date, dateTime and dateTimeStamp. Any other datatype, or a label that fails to parse,
	 * gives null.
	 */
	static XMLGregorianCalendar assertCalendarLiteral(Literal theLiteral) throws IllegalArgumentException {
        if (theLiteral instanceof CalendarLiteral) {
            return Literal.calendarValue(theLiteral);
        }

        switch(theLiteral.datatype()) {
			case DATE:
			case DATETIME:
			case DATETIMESTAMP:
				try {
					return DATATYPE_FACTORY.newXMLGregorianCalendar(theLiteral.label());
				}
				catch (Exception e) {
					return null;
				}
			default:
				return null;
		}
	}


}
