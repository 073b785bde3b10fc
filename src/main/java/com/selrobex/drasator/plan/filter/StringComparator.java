/*
 * Orders two string literals by comparing their labels with String.compareTo and normalizing the
 * result; language tags and datatypes play no part.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

/**
 * Orders string literals by their labels (code point order).
 */
class StringComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
		return ValueOrError.Int.normalize(theLeft.label().compareTo(theRight.label()));
	}
}
