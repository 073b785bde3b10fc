/*
 * Holds the IRIs of one function namespace as constants, each made once at class load by appending
 * its local name to NS. Fields are sorted by name, and each field spells its local name with
 * underscores for hyphens, so day_from_dateTime names day-from-dateTime. A new constant must keep
 * the exact spelling of the local name, case included, since the IRI is built from that string and
 * not from the field.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The functions and operators of XPath and XQuery (the {@code fn:} namespace) that SPARQL uses.
 */
public final class XPathFunctions {

	/**
	 * NS ends in a hash, so each local name is appended with no separator of its own.
	 */
	public static final String NS = "http://www.w3.org/2005/xpath-functions#";

	public static final IRI abs = Values.iri(NS + "abs");
	public static final IRI add = Values.iri(NS + "add");
	public static final IRI ceil = Values.iri(NS + "ceil");
	public static final IRI concat = Values.iri(NS + "concat");
	/**
	 * contains, replace and substring share their local names with StringVocabulary constants but
	 * are distinct IRIs because the namespaces differ. Importing both classes' fields statically
	 * would make these names ambiguous.
	 */
	public static final IRI contains = Values.iri(NS + "contains");
	/**
	 * day_from_date, day_from_dateTime and days_from_duration differ by a single letter or suffix
	 * yet are three separate IRIs, so a slip in spelling here names a different function.
	 */
	public static final IRI day_from_date = Values.iri(NS + "day-from-date");
	public static final IRI day_from_dateTime = Values.iri(NS + "day-from-dateTime");
	public static final IRI days_from_duration = Values.iri(NS + "days-from-duration");
	public static final IRI divide = Values.iri(NS + "divide");
	public static final IRI encode_for_uri = Values.iri(NS + "encode-for-uri");
	public static final IRI ends_with = Values.iri(NS + "ends-with");
	public static final IRI floor = Values.iri(NS + "floor");
	public static final IRI hours_from_dateTime = Values.iri(NS + "hours-from-dateTime");
	public static final IRI hours_from_duration = Values.iri(NS + "hours-from-duration");
	public static final IRI hours_from_time = Values.iri(NS + "hours-from-time");
	public static final IRI integer_divide = Values.iri(NS + "integer-divide");
	public static final IRI lower_case = Values.iri(NS + "lower-case");
	public static final IRI matches = Values.iri(NS + "matches");
	public static final IRI max = Values.iri(NS + "max");
	public static final IRI min = Values.iri(NS + "min");
	public static final IRI minutes_from_dateTime = Values.iri(NS + "minutes-from-dateTime");
	public static final IRI minutes_from_duration = Values.iri(NS + "minutes-from-duration");
	public static final IRI minutes_from_time = Values.iri(NS + "minutes-from-time");
	public static final IRI month_from_date = Values.iri(NS + "month-from-date");
	public static final IRI month_from_dateTime = Values.iri(NS + "month-from-dateTime");
	public static final IRI months_from_duration = Values.iri(NS + "months-from-duration");
	public static final IRI multiply = Values.iri(NS + "multiply");
	public static final IRI normalize_space = Values.iri(NS + "normalize-space");
	public static final IRI replace = Values.iri(NS + "replace");
	public static final IRI round = Values.iri(NS + "round");
	public static final IRI round_half_to_even = Values.iri(NS + "round-half-to-even");
	public static final IRI seconds_from_dateTime = Values.iri(NS + "seconds-from-dateTime");
	public static final IRI seconds_from_duration = Values.iri(NS + "seconds-from-duration");
	public static final IRI seconds_from_time = Values.iri(NS + "seconds-from-time");
	public static final IRI starts_with = Values.iri(NS + "starts-with");
	public static final IRI string_length = Values.iri(NS + "string-length");
	public static final IRI substring = Values.iri(NS + "substring");
	public static final IRI substring_after = Values.iri(NS + "substring-after");
	public static final IRI substring_before = Values.iri(NS + "substring-before");
	public static final IRI subtract = Values.iri(NS + "subtract");
	/**
	 * The timezone_ names follow the same pattern as the hours_, minutes_ and seconds_ groups: one
	 * IRI for each of date, dateTime, time or duration that its local name mentions.
	 */
	public static final IRI timezone_from_date = Values.iri(NS + "timezone-from-date");
	public static final IRI timezone_from_dateTime = Values.iri(NS + "timezone-from-dateTime");
	public static final IRI timezone_from_time = Values.iri(NS + "timezone-from-time");
	public static final IRI translate = Values.iri(NS + "translate");
	public static final IRI unary_minus = Values.iri(NS + "unary-minus");
	public static final IRI unary_plus = Values.iri(NS + "unary-plus");
	public static final IRI upper_case = Values.iri(NS + "upper-case");
	public static final IRI year_from_date = Values.iri(NS + "year-from-date");
	public static final IRI year_from_dateTime = Values.iri(NS + "year-from-dateTime");
	public static final IRI years_from_duration = Values.iri(NS + "years-from-duration");

	/**
	 * Throws even through reflection, so the class only serves as a holder of constants.
	 */
	private XPathFunctions() {
		throw new AssertionError();
	}
}
