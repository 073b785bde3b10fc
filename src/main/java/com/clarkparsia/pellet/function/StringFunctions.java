/*
 * Builds the string built-ins in two shapes. Tests are BooleanFunction instances that apply a
 * predicate to the first two string arguments. Values are ValueFunction instances whose Java
 * result is turned into a literal by ValueFunction.literal. Arguments are read by position through
 * getString and getNumber, so their order follows each built-in's signature.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.function.Function;

/**
 * The SWRL string built-ins.
 */
public final class StringFunctions {

	private StringFunctions() {
	}

	private static BooleanFunction test(final Functions theFunction, final java.util.function.BiPredicate<String, String> theTest) {
		return new BooleanFunction() {
			@Override
			public Function getFunction() {
				return theFunction;
			}

			@Override
			protected boolean internalEval(final FunctionArgs theArgs) {
				// Only arguments 0 and 1 are read; any further arguments are ignored.
				return theTest.test(theArgs.getString(0), theArgs.getString(1));
			}
		};
	}

	private static FunctionEvaluator value(final Functions theFunction, final java.util.function.Function<FunctionArgs, Object> theValue) {
		return new ValueFunction(theFunction, theArgs -> ValueFunction.literal(theValue.apply(theArgs)));
	}

	public static final FunctionEvaluator CONTAINS = test(Functions.CONTAINS, String::contains);

	/**
	 * Both sides are lower-cased with the default locale before the containment test.
	 */
	public static final FunctionEvaluator CONTAINS_IGNORE_CASE = test(Functions.CONTAINS_IGNORE_CASE, (a, b) -> a.toLowerCase().contains(b.toLowerCase()));

	public static final FunctionEvaluator STARTS_WITH = test(Functions.STARTS_WITH, String::startsWith);

	public static final FunctionEvaluator ENDS_WITH = test(Functions.ENDS_WITH, String::endsWith);

	public static final FunctionEvaluator STRING_EQUAL_IGNORE_CASE = test(Functions.STRING_EQUAL_IGNORE_CASE, String::equalsIgnoreCase);

	/**
	 * The second argument is compiled as a regular expression on every call. find succeeds on a
	 * match anywhere in the string, so matches("abc", "b") holds even though the whole string is
	 * not matched.
	 */
	public static final FunctionEvaluator MATCHES = test(Functions.MATCHES, (a, b) -> java.util.regex.Pattern.compile(b).matcher(a).find());

	public static final FunctionEvaluator LOWER_CASE = value(Functions.LOWER_CASE, a -> a.getString(0).toLowerCase());

	public static final FunctionEvaluator UPPER_CASE = value(Functions.UPPER_CASE, a -> a.getString(0).toUpperCase());

	/**
	 * Trims both ends, then collapses each run of whitespace to one space, so "  a \t b " gives "a
	 * b".
	 */
	public static final FunctionEvaluator NORMALIZE_SPACE = value(Functions.NORMALIZE_SPACE, a -> a.getString(0).trim().replaceAll("\\s+", " "));

	/**
	 * The length counts UTF-16 code units, so a character outside the basic plane counts as 2. The
	 * result is a BigInteger so that it becomes an integer literal.
	 */
	public static final FunctionEvaluator STRING_LENGTH = value(Functions.STRING_LENGTH, a -> java.math.BigInteger.valueOf(a.getString(0).length()));

	/**
	 * Concatenates all arguments in order; with one argument, its text comes back as is.
	 */
	public static final FunctionEvaluator STRING_CONCAT = value(Functions.STRING_CONCAT, a -> {
		final StringBuilder aBuilder = new StringBuilder();
		for (int i = 0; i < a.size(); i++) {
			aBuilder.append(a.getString(i));
		}
		return aBuilder.toString();
	});

	/**
	 * substring(s, start[, length]) with 1-based positions.
	 */
	public static final FunctionEvaluator SUBSTRING = value(Functions.SUBSTRING, a -> {
		final String aString = a.getString(0);
		// Converts the 1-based start to a 0-based index clamped at 0, and ends at start plus
		// length, capped at the string's end. Numbers are truncated by intValue.
		// substring("hello", 2, 3) gives start 1, end 4, "ell". substring("hello", 0, 3) gives
		// start 0, end 3, "hel".
		final int aStart = Math.max(0, a.getNumber(1).intValue() - 1);
		final int aEnd = a.size() > 2 ? Math.min(aString.length(), aStart + a.getNumber(2).intValue()) : aString.length();
		// An empty or inverted range, such as a zero or negative length or a start past the end,
		// gives the empty string instead of throwing.
		return aStart >= aEnd ? "" : aString.substring(aStart, aEnd);
	});

	public static final FunctionEvaluator SUBSTRING_AFTER = value(Functions.SUBSTRING_AFTER, a -> {
		// Uses the first occurrence, so substringAfter("a=b=c", "=") gives "b=c". When there is no
		// occurrence, the result is empty.
		final int aIndex = a.getString(0).indexOf(a.getString(1));
		return aIndex < 0 ? "" : a.getString(0).substring(aIndex + a.getString(1).length());
	});

	public static final FunctionEvaluator SUBSTRING_BEFORE = value(Functions.SUBSTRING_BEFORE, a -> {
		final int aIndex = a.getString(0).indexOf(a.getString(1));
		// Uses the first occurrence, so substringBefore("a=b=c", "=") gives "a".
		return aIndex < 0 ? "" : a.getString(0).substring(0, aIndex);
	});

	/**
	 * replace(s, pattern, replacement) with a regular expression.
	 */
	public static final FunctionEvaluator REPLACE = value(Functions.REPLACE, a -> a.getString(0).replaceAll(a.getString(1), a.getString(2)));

	/**
	 * translate(s, from, to): each character of from is replaced by the one at the same position in to, or removed.
	 */
	public static final FunctionEvaluator TRANSLATE = value(Functions.TRANSLATE, a -> {
		// Characters of from that have no counterpart in to are dropped, so translate("abc", "ab",
		// "X") gives "Xc". If a character repeats in from, only its first position counts, because
		// indexOf finds the first.
		final String aFrom = a.getString(1);
		final String aTo = a.getString(2);
		final StringBuilder aBuilder = new StringBuilder();
		for (char c : a.getString(0).toCharArray()) {
			final int aIndex = aFrom.indexOf(c);
			if (aIndex < 0) {
				aBuilder.append(c);
			}
			else if (aIndex < aTo.length()) {
				aBuilder.append(aTo.charAt(aIndex));
			}
		}
		return aBuilder.toString();
	});

}
