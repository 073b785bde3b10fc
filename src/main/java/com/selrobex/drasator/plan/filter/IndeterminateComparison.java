/*
 * Holds one shared error result for comparisons with no decidable order. It reports isError, but
 * its intValue throws IllegalArgumentException, so callers must test isError first.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * The result of a comparison whose order cannot be decided (e.g. of durations of months and of days).
 */
final class IndeterminateComparison {

	/**
	 * The error, told apart from other errors by identity.
	 */
	static final ValueOrError.Int Error = new ValueOrError.Int(0) {
		@Override
		public int intValue() {
			throw new IllegalArgumentException();
		}

		@Override
		public boolean isError() {
			return true;
		}
	};

	private IndeterminateComparison() {
		throw new AssertionError();
	}
}
