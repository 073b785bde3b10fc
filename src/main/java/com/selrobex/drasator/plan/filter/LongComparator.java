/*
 * Compares two literals as Java longs and normalizes the result; a label that does not parse as a
 * long is logged at debug level and reported as an error.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import shadow.com.google.common.google.common.primitives.Longs;

class LongComparator implements FixedTypeComparator {
	@Override
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		try {
			return ValueOrError.Int.normalize(Longs.compare(Literal.longValue(theLeft), Literal.longValue(theRight)));
		} catch (NumberFormatException e) {
			LOGGER.debug("Error parsing literal as long: {}", e.getMessage());
			return ValueOrError.Int.Error;
		}
	}
}
