/*
 * Orders two boolean literals with false before true, and yields the Error value when either
 * literal cannot be read as a boolean.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import shadow.com.google.common.google.common.primitives.Booleans;

/**
 * Compares boolean literals by value.
 *
 */
class BooleanComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
		try {
			return ValueOrError.Int.normalize(Booleans.compare(Literal.booleanValue(theLeft), Literal.booleanValue(theRight)));
		}
		catch (IllegalArgumentException e) {
			// Only the message is logged, not the stack trace.
			LOGGER.debug("Error parsing literal as boolean: {}", e.getMessage());
			return ValueOrError.Int.Error;
		}
	}
}
