/*
 * Classifies javax.xml.datatype durations as year-month or day-time and converts between them and
 * plain numbers: months for year-month durations, milliseconds for day-time ones. The conversions
 * to numbers read the fields as magnitudes and apply the sign separately. The factory methods
 * build durations back from those numbers, using a shared DatatypeFactory that is made once when
 * the class loads.
 */
package com.selrobex.drasator.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

/**
 * Arithmetic on XML Schema durations. The totally ordered durations are of two kinds
 * ({@link OrderedDurationType}): year-month durations (years and months, counted in months) and day-time durations
 * (days, hours, minutes and seconds, counted in milliseconds). A duration with non-zero fields of both kinds has no
 * ordered type: it is only partially ordered, and the operations of the ordered durations don't apply to it.
 */
public final class DurationUtils {

	/**
	 * The kinds of totally ordered durations.
	 */
	public enum OrderedDurationType {
		/**
		 * Only years and months (xsd:yearMonthDuration).
		 */
		YEAR_MONTH,

		/**
		 * Only days, hours, minutes and seconds (xsd:dayTimeDuration).
		 */
		DAY_TIME
	}

	/**
	 * If no factory can be made, class loading fails, and every later use of this class fails too.
	 */
	private static final DatatypeFactory FACTORY;

	static {
		try {
			FACTORY = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final DatatypeConstants.Field[] YEAR_MONTH_FIELDS = { DatatypeConstants.YEARS, DatatypeConstants.MONTHS };

	private static final DatatypeConstants.Field[] DAY_TIME_FIELDS = { DatatypeConstants.DAYS, DatatypeConstants.HOURS,
	                                                                   DatatypeConstants.MINUTES, DatatypeConstants.SECONDS };

	private DurationUtils() {
		// Thrown so that not even reflection can make an instance.
		throw new AssertionError();
	}

	/**
	 * The ordered type of the duration, or null if it has non-zero fields of both kinds. A zero duration is a
	 * year-month duration if only year or month fields are given, e.g. P0M, and a day-time duration otherwise.
	 *
	 * @param theDuration a duration, or null
	 * @return the ordered type, null if there is none or the duration is null
	 */
	public static OrderedDurationType getOrderedDurationType(final Duration theDuration) {
		if (theDuration == null) {
			return null;
		}

		// Both checks look at values, not at which fields are present, so P1Y0D counts as
		// year-month only.
		final boolean aYearMonth = hasNonZero(theDuration, YEAR_MONTH_FIELDS);
		final boolean aDayTime = hasNonZero(theDuration, DAY_TIME_FIELDS);

		if (aYearMonth && aDayTime) {
			return null;
		}
		else if (aYearMonth) {
			return OrderedDurationType.YEAR_MONTH;
		}
		else if (aDayTime) {
			return OrderedDurationType.DAY_TIME;
		}

		// Only reached for zero durations; here the fields that are present decide, so P0M is
		// year-month while PT0S and P0Y0D are day-time.
		return isAnySet(theDuration, YEAR_MONTH_FIELDS) && !isAnySet(theDuration, DAY_TIME_FIELDS)
		       ? OrderedDurationType.YEAR_MONTH
		       : OrderedDurationType.DAY_TIME;
	}

	private static boolean hasNonZero(final Duration theDuration, final DatatypeConstants.Field[] theFields) {
		for (DatatypeConstants.Field aField : theFields) {
			// Duration.getField returns null for an unset field, a BigInteger for years through
			// minutes and a BigDecimal for seconds.
			final Number aValue = theDuration.getField(aField);
			if (aValue != null && signum(aValue) != 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAnySet(final Duration theDuration, final DatatypeConstants.Field[] theFields) {
		for (DatatypeConstants.Field aField : theFields) {
			if (theDuration.isSet(aField)) {
				return true;
			}
		}
		return false;
	}

	private static int signum(final Number theNumber) {
		// This cast relies on getField giving only BigDecimal or BigInteger.
		return theNumber instanceof BigDecimal
		       ? ((BigDecimal) theNumber).signum()
		       : ((BigInteger) theNumber).signum();
	}

	private static long longValue(final Duration theDuration, final DatatypeConstants.Field theField) {
		final Number aValue = theDuration.getField(theField);
		// An unset field counts as 0; the values are magnitudes, and the sign is kept separately.
		return aValue == null ? 0 : aValue.longValue();
	}

	/**
	 * The number of months of the year and month fields of the duration, e.g. 14 for P1Y2M and -14 for -P1Y2M; the
	 * other fields are not counted.
	 */
	public static long toMonths(final Duration theDuration) {
		final long aMonths = longValue(theDuration, DatatypeConstants.YEARS) * 12 + longValue(theDuration, DatatypeConstants.MONTHS);
		// Fields carry no sign, so -P1Y2M reads 1 and 2, giving 14, which is then negated to -14.
		return theDuration.getSign() < 0 ? -aMonths : aMonths;
	}

	/**
	 * The length of the duration in milliseconds, e.g. 90061000 for P1DT1H1M1S; fractions of milliseconds are
	 * dropped. The years and months of a duration, if any, are counted from the start of 1970 (UTC), e.g. P1M is 31
	 * days.
	 */
	public static long toMillis(final Duration theDuration) {
		// The start is the epoch in UTC, so P1M spans January and is 31 days, that is 2678400000
		// ms.
		final GregorianCalendar aStart = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		aStart.clear();
		// clear() followed by setTimeInMillis(0) fixes the start at the epoch, independent of the
		// current time.
		aStart.setTimeInMillis(0);
		return theDuration.getTimeInMillis(aStart);
	}

	/**
	 * A day-time duration of the given length, e.g. P1DT1H for 90000000 milliseconds.
	 */
	public static Duration newDurationDayTime(final long theMillis) {
		return FACTORY.newDurationDayTime(theMillis);
	}

	/**
	 * A year-month duration of the given number of months, e.g. P1Y2M for 14 months, -P1Y for -12 months.
	 */
	public static Duration newDurationYearMonth(final long theMonths) {
		// Taking abs on a BigInteger avoids the overflow of negating Long.MIN_VALUE; for example,
		// -14 becomes 14, which splits into 1 year and 2 months with a negative sign.
		final BigInteger aMonths = BigInteger.valueOf(theMonths).abs();
		final BigInteger[] aYearsAndMonths = aMonths.divideAndRemainder(BigInteger.valueOf(12));
		// Zero counts as positive, giving a positive zero-length duration.
		return FACTORY.newDurationYearMonth(theMonths >= 0, aYearsAndMonths[0], aYearsAndMonths[1]);
	}

	/**
	 * A year-month duration of the given years and months, e.g. -P1Y2M for false, 1, 2.
	 *
	 * @throws IllegalArgumentException if a field is negative
	 */
	public static Duration newDurationYearMonth(final boolean theIsPositive, final long theYears, final long theMonths) {
		// The fields are used as given, so true, 0, 14 keeps 14 months instead of carrying them
		// into a year.
		return FACTORY.newDurationYearMonth(theIsPositive, BigInteger.valueOf(theYears), BigInteger.valueOf(theMonths));
	}
}
