/*
 * Keeps one static map from a Function key to its evaluator, filled in a static initializer with
 * the comparison, date-time, URI, numeric, string and boolean built-ins. FunctionArgs.get looks
 * evaluators up by Function, and unknown functions get UnsupportedFunction.INSTANCE rather than
 * null. register keeps the first evaluator for a key, so later registrations of the same Function
 * are refused.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.function.Function;

import java.util.Map;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>Tracks supported built-in functions and provides access to the appropriate evaluator.</p>
 * 
 */
public class FunctionRegistry {
	
	/**
	 * Keyed by each evaluator's getFunction() result, so lookups depend on that Function's equals
	 * and hashCode.
	 */
	private static final Map<Function, FunctionEvaluator> FUNCTIONS = Maps.newHashMap();

	/*
	 * Statically add the built-in evaluators
	 */
	static {
		// The order matters only for duplicates: if two evaluators report the same Function, the
		// one listed earlier is kept.
		register(ComparisonTesters.EQUAL);
		register(ComparisonTesters.GREATER_THAN);
		register(ComparisonTesters.GREATER_THAN_OR_EQUAL);
		register(ComparisonTesters.LESS_THAN);
		register(ComparisonTesters.LESS_THAN_OR_EQUAL);
		register(ComparisonTesters.NOT_EQUAL);
		
		register(DateTimeFunctions.DATE);
		register(DateTimeFunctions.DATE_TIME);
		register(DateTimeFunctions.DAY_TIME_DURATION);
		register(DateTimeFunctions.TIME);
		register(DateTimeFunctions.YEAR_MONTH_DURATION);
		
		register(URIFunctions.RESOLVE_URI);
		register(URIFunctions.ANY_URI);

		register(NumericFunctions.ABS);
		register(NumericFunctions.ADD);
		register(NumericFunctions.CEILING);
		register(NumericFunctions.COS);
		register(NumericFunctions.DIVIDE);
		register(NumericFunctions.FLOOR);
		register(NumericFunctions.INTEGER_DIVIDE);
		register(NumericFunctions.MOD);
		register(NumericFunctions.MULTIPLY);
		register(NumericFunctions.POW);
		register(NumericFunctions.ROUND);
		register(NumericFunctions.ROUND_HALF_TO_EVEN);
		register(NumericFunctions.SIN);
		register(NumericFunctions.SUBTRACT);
		register(NumericFunctions.TAN);
		register(NumericFunctions.UNARY_MINUS);
		register(NumericFunctions.UNARY_PLUS);

		register(StringFunctions.CONTAINS);
		register(StringFunctions.CONTAINS_IGNORE_CASE);
		register(StringFunctions.ENDS_WITH);
		register(StringFunctions.LOWER_CASE);
		register(StringFunctions.MATCHES);
		register(StringFunctions.NORMALIZE_SPACE);
		register(StringFunctions.REPLACE);
		register(StringFunctions.STARTS_WITH);
		register(StringFunctions.STRING_CONCAT);
		register(StringFunctions.STRING_EQUAL_IGNORE_CASE);
		register(StringFunctions.STRING_LENGTH);
		register(StringFunctions.SUBSTRING);
		register(StringFunctions.SUBSTRING_AFTER);
		register(StringFunctions.SUBSTRING_BEFORE);
		register(StringFunctions.TRANSLATE);
		register(StringFunctions.UPPER_CASE);
		
		register(BooleanFunctions.AND);
		register(BooleanFunctions.OR);
		register(BooleanFunctions.NOT);
	}
	
	/**
	 * Get the evaluator for the specified function.  If the function is not registered,
	 * the unsupported function evaluator is returned.
	 *
	 * @param theUrl the function to look up
	 * @return the evaluator for the function
	 */
	public static FunctionEvaluator getEvaluator(final Function theUrl) {
		FunctionEvaluator aEvaluator = FUNCTIONS.get(theUrl);
		// Returning a fallback instead of null lets callers like FunctionArgs.get call eval
		// without a null check.
		if (aEvaluator == null) {
			aEvaluator = UnsupportedFunction.INSTANCE;
		}
		return aEvaluator;
	}

	public static boolean register(final FunctionEvaluator theBuiltIn) {
		// Returns false and leaves the existing entry in place when the key is taken; true means
		// the evaluator was added.
		if (FUNCTIONS.containsKey(theBuiltIn.getFunction())) {
			return false;
		}
		else {
			FUNCTIONS.put(theBuiltIn.getFunction(), theBuiltIn);
			return true;
		}
	}
}
