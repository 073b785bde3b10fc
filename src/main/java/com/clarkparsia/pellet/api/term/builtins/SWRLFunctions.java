/*
 * Groups the SWRL functions that yield a boolean, such as comparisons, boundness and string tests,
 * into one immutable enum set for membership checks.
 */
package com.clarkparsia.pellet.api.term.builtins;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

public class SWRLFunctions {
	public static Set<Functions> BOOLEAN_FUNCTIONS = Sets.immutableEnumSet(
			Functions.IS_URI,
			Functions.BOUND,
			Functions.LESS_THAN,
			Functions.GREATER_THAN,
			Functions.LESS_THAN_OR_EQUAL,
			Functions.GREATER_THAN_OR_EQUAL,
			Functions.EQUAL,
			Functions.NOT_EQUAL,
			Functions.STRING_EQUAL_IGNORE_CASE,
			Functions.CONTAINS,
			Functions.CONTAINS_IGNORE_CASE,
			Functions.STARTS_WITH,
			Functions.ENDS_WITH,
			Functions.MATCHES
	);
}
