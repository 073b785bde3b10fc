/*
 * Holds one shared error result for date against date-time comparisons. Its intValue throws
 * IllegalArgumentException, so callers must test isError before reading the value; the 0 given to
 * the constructor is never exposed.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * The result of comparing a date with a date time, which cannot be ordered; equality is still decided on the literals.
 */
final class DateDateTimeComparison {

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

	private DateDateTimeComparison() {
		throw new AssertionError();
	}
}
