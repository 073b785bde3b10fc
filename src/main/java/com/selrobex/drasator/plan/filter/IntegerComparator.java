/*
 * Orders two integer literals by their Literal.intValue results, compared as longs with
 * Longs.compare; an unparseable label is logged at debug level and yields Error rather than
 * throwing.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import shadow.com.google.common.google.common.primitives.Longs;

class IntegerComparator implements FixedTypeComparator {

    @Override
    public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
        try {
            return ValueOrError.Int.normalize(Longs.compare(Literal.intValue(theLeft), Literal.intValue(theRight)));
        }
        catch (NumberFormatException e) {
            LOGGER.debug("Error parsing literal as integer: {}", e.getMessage());

            return ValueOrError.Int.Error;
        }

    }
}
