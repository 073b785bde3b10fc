/*
 * Builds SWRL date, time and duration values. Each constant formats its numeric arguments into a
 * lexical form, parses that form with DatatypeFactory to check it, and returns a literal of the
 * matching datatype holding that text.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

import javax.xml.datatype.DatatypeFactory;

/**
 * The SWRL date, time and duration constructors: the value built from its components, e.g. date(year, month, day).
 */
public final class DateTimeFunctions {

	private DateTimeFunctions() {
	}

	/**
	 * Truncates any numeric argument to an int, e.g. 2.9 becomes 2.
	 */
	private static int i(final FunctionArgs theArgs, final int theIndex) {
		return theArgs.getNumber(theIndex).intValue();
	}

	private static FunctionEvaluator build(final Functions theFunction, final NamedDatatype theDatatype,
	                                       final java.util.function.Function<FunctionArgs, String> theLexical) {
		return new ValueFunction(theFunction, theArgs -> {
			final String aLexical = theLexical.apply(theArgs);
			try {
				// Names ending in "uration" are parsed as durations and all others as calendars;
				// the parsed object is discarded, since only the parse matters.
				if (theDatatype.getName().endsWith("uration")) {
					DatatypeFactory.newInstance().newDuration(aLexical);
				}
				else {
					DatatypeFactory.newInstance().newXMLGregorianCalendar(aLexical);
				}
			}
			catch (javax.xml.datatype.DatatypeConfigurationException e) {
				// A missing DatatypeFactory implementation is not an argument problem, so it
				// surfaces as an unchecked IllegalStateException.
				throw new IllegalStateException(e);
			}
			// The literal keeps the formatted text, not a canonical form of the parsed value.
			return TermFactory.literal(aLexical, theDatatype);
		});
	}

	public static final FunctionEvaluator DATE = build(Functions.DATE, Datatypes.DATE,
	                                                   a -> String.format("%04d-%02d-%02d", i(a, 0), i(a, 1), i(a, 2)));

	/**
	 * Each field is zero-padded to two digits, e.g. 9, 5, 0 gives "09:05:00".
	 */
	public static final FunctionEvaluator TIME = build(Functions.TIME, Datatypes.TIME,
	                                                   a -> String.format("%02d:%02d:%02d", i(a, 0), i(a, 1), i(a, 2)));

	public static final FunctionEvaluator DATE_TIME = build(Functions.DATE_TIME, Datatypes.DATE_TIME,
	                                                        a -> String.format("%04d-%02d-%02dT%02d:%02d:%02d", i(a, 0), i(a, 1), i(a, 2), i(a, 3), i(a, 4), i(a, 5)));

	/**
	 * e.g. 1, 2, 3, 4 gives "P1DT2H3M4S".
	 */
	public static final FunctionEvaluator DAY_TIME_DURATION = build(Functions.DAY_TIME_DURATION, Datatypes.DAY_TIME_DURATION,
	                                                                a -> String.format("P%dDT%dH%dM%dS", i(a, 0), i(a, 1), i(a, 2), i(a, 3)));

	public static final FunctionEvaluator YEAR_MONTH_DURATION = build(Functions.YEAR_MONTH_DURATION, Datatypes.YEAR_MONTH_DURATION,
	                                                                  a -> String.format("P%dY%dM", i(a, 0), i(a, 1)));
}
