/*
 * Orders two duration literals. It first parses both to javax.xml Duration to catch pairs whose
 * order is indeterminate, then hands the ordering to CalendarUtils.compareDurations.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.drasator.stark.Literal;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

/**
 * Orders duration literals; durations whose order cannot be decided (e.g. a month and 30 days) give
 * {@link IndeterminateComparison#Error}.
 */
class DurationComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
		try {
			final Duration aLeft = Literal.durationValue(theLeft);
			final Duration aRight = Literal.durationValue(theRight);
			// If either side parses to null, the indeterminate check is skipped and the pair still
			// goes to compareDurations.
			if (aLeft != null && aRight != null && aLeft.compare(aRight) == DatatypeConstants.INDETERMINATE) {
				return IndeterminateComparison.Error;
			}
		}
		catch (IllegalArgumentException e) {
			return ValueOrError.Int.Error;
		}

		return CalendarUtils.compareDurations(theLeft, theRight);
	}
}
